/*
 * Runs one request against the local OBD service per call by binding, acting, then unbinding. Both
 * public calls go through withService, which gives the action the service plus a done callback.
 * When done fires or the binding fails, it unbinds and posts the completion to the main thread. A
 * null message means success, and readDiagnostics passes its parsed result to the completion
 * through a captured local.
 */
package br.com.lansalia.vaelon.car

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import br.com.lansalia.vaelon.obd.VaelonObdService
import java.util.concurrent.atomic.AtomicBoolean

internal class CarObdClient(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun reconnect(callback: (String?) -> Unit) {
        withService(
            action = { service, done -> service.reconnect { _, message -> done(message) } },
            completion = callback,
        )
    }

    fun readDiagnostics(callback: (CarDiagnostics?, String?) -> Unit) {
        // Set by the action before done(null), so the completion sees it already filled in; it
        // stays null on any error.
        var diagnostics: CarDiagnostics? = null
        withService(
            action = { service, done ->
                service.readDiagnostics { result, message ->
                    when {
                        // Only a result with no message counts as success; a message alongside a
                        // result is still treated as a failure.
                        result != null && message == null -> {
                            runCatching { CarDiagnosticsParser.fromServiceResult(result) }
                                .onSuccess {
                                    diagnostics = it
                                    done(null)
                                }
                                .onFailure { done(it.message ?: "Não foi possível interpretar o diagnóstico.") }
                        }
                        else -> done(message ?: "O diagnóstico não retornou dados.")
                    }
                }
            },
            completion = { message -> callback(diagnostics, message) },
        )
    }

    private fun withService(
        action: (VaelonObdService, (String?) -> Unit) -> Unit,
        completion: (String?) -> Unit,
    ) {
        // Makes finish act once, so a later disconnect or binding-death callback cannot unbind
        // twice or run the completion a second time.
        val completed = AtomicBoolean(false)
        // lateinit lets finish refer to the connection assigned below; finish is only reached from
        // its callbacks or after bindService, both after assignment.
        lateinit var connection: ServiceConnection

        fun finish(message: String?) {
            if (!completed.compareAndSet(false, true)) {
                return
            }
            // Wrapped because unbinding a connection that never bound throws, as on the
            // bindService failure path.
            runCatching { context.unbindService(connection) }
            mainHandler.post { completion(message) }
        }

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val service = (binder as? VaelonObdService.LocalBinder)?.service()
                if (service == null) {
                    finish("O serviço OBD do Android não respondeu.")
                    return
                }
                runCatching {
                    action(service) { message -> finish(message) }
                }.onFailure { error ->
                    finish(error.message ?: "A ação OBD não pôde ser iniciada.")
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                finish("A conexão com o serviço OBD foi interrompida.")
            }

            override fun onNullBinding(name: ComponentName?) {
                finish("O serviço OBD não aceitou a conexão.")
            }

            override fun onBindingDied(name: ComponentName?) {
                finish("O serviço OBD foi reiniciado pelo Android.")
            }
        }

        // A thrown bind error is treated the same as a refused bind.
        val bound = runCatching {
            context.bindService(
                Intent(context, VaelonObdService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)
        if (!bound) {
            finish("Abra o VÆLON no celular para preparar a conexão OBD.")
        }
    }
}
