package br.com.lansalia.vaelon.obd

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

/**
 * Bridge from the web layer to VaelonObdService. Calls made before the service is bound are
 * queued and run once it is; a failed bind rejects them. The aliases serve Capacitor's
 * requestPermissions.
 */
@CapacitorPlugin(
    name = "VaelonObd",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN]
        ),
        Permission(
            alias = "location",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION]
        )
    ]
)
class VaelonObdPlugin : Plugin() {
    /**
     * Guards service, bindFailure and itself: plugin calls and the binding run on different
     * threads.
     */
    private val pending = mutableListOf<PendingServiceAction>()
    private var service: VaelonObdService? = null
    private var bindFailure: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val bound = (binder as? VaelonObdService.LocalBinder)?.service()
                ?: return fail("O serviço OBD do Android não respondeu.")
            // Service events may come from any thread, so each is posted to the UI thread.
            bound.listener = { event, data -> activity.runOnUiThread { notifyListeners(event, data) } }
            val queued = synchronized(pending) {
                service = bound
                pending.toList().also { pending.clear() }
            }
            queued.forEach { it.block(bound) }
        }

        /**
         * Calls made meanwhile wait in the queue until Android binds the service again.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(pending) { service = null }
        }
    }

    override fun load() {
        // A bindService that throws counts the same as one that returned false.
        val bound = runCatching {
            context.bindService(
                Intent(context, VaelonObdService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }.getOrDefault(false)
        if (!bound) fail("O serviço OBD do Android não pôde ser iniciado.")
    }

    @PluginMethod
    fun status(call: PluginCall) = enqueue(call) { it.status(reply(call)) }

    @PluginMethod
    fun inspect(call: PluginCall) {
        val address = call.required("address") ?: return
        enqueue(call) { it.inspect(address, call.getString("transport") ?: "ble", reply(call)) }
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        val address = call.required("address") ?: return
        val installationId = call.required("installationId") ?: return
        val browserDeviceKey = call.required("browserDeviceKey") ?: return
        enqueue(call) {
            it.connect(
                address,
                installationId,
                browserDeviceKey,
                call.getObject("knownProfile"),
                call.getString("transport") ?: "ble",
                reply(call)
            )
        }
    }

    @PluginMethod
    fun reconnect(call: PluginCall) = enqueue(call) { it.reconnect(reply(call)) }

    @PluginMethod
    fun connectedSession(call: PluginCall) = enqueue(call) { it.connectedSession(reply(call)) }

    @PluginMethod
    fun readPid(call: PluginCall) {
        val command = call.required("command") ?: return
        enqueue(call) { it.readPid(command, reply(call)) }
    }

    @PluginMethod
    fun readDiagnostics(call: PluginCall) = enqueue(call) { it.readDiagnostics(reply(call)) }

    @PluginMethod
    fun drainReadings(call: PluginCall) = enqueue(call) {
        it.drainReadings(call.data.optLong("afterId"), call.data.optInt("limit", DRAIN_LIMIT), reply(call))
    }

    @PluginMethod
    fun captureLocation(call: PluginCall) {
        val ownerId = call.required("ownerId") ?: return
        val vehicleFingerprint = call.required("vehicleFingerprint") ?: return
        enqueue(call) { it.captureLocation(ownerId, vehicleFingerprint, reply(call)) }
    }

    @PluginMethod
    fun drainLocations(call: PluginCall) {
        val ownerId = call.required("ownerId") ?: return
        val vehicleFingerprint = call.required("vehicleFingerprint") ?: return
        enqueue(call) {
            it.drainLocations(
                call.data.optLong("afterId"),
                ownerId,
                vehicleFingerprint,
                call.data.optInt("limit", DRAIN_LIMIT),
                reply(call)
            )
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) = enqueue(call) {
        it.disconnect(call.getBoolean("forgetAutoReconnect", false) == true, reply(call))
    }

    @PluginMethod
    fun clearLocalData(call: PluginCall) = enqueue(call) { it.clearLocalData(reply(call)) }

    /**
     * Detached before unbinding, so service events stop reaching a destroyed plugin. Unbinding
     * after a failed bind throws, which is ignored.
     */
    override fun handleOnDestroy() {
        synchronized(pending) { service }?.listener = null
        runCatching { context.unbindService(connection) }
        super.handleOnDestroy()
    }

    /**
     * Runs block now when the service is bound, rejects when the bind failed, else queues it.
     */
    private fun enqueue(call: PluginCall, block: (VaelonObdService) -> Unit) {
        val action = PendingServiceAction(block) { message -> call.reject(message) }
        val (bound, failure) = synchronized(pending) {
            if (service == null && bindFailure == null) pending.add(action)
            service to bindFailure
        }
        when {
            bound != null -> action.block(bound)
            failure != null -> action.reject(failure)
        }
    }

    private fun fail(message: String) {
        val queued = synchronized(pending) {
            bindFailure = message
            pending.toList().also { pending.clear() }
        }
        queued.forEach { it.reject(message) }
    }

    /**
     * A null message is success; a null result resolves without data.
     */
    private fun reply(call: PluginCall): (JSObject?, String?) -> Unit = { result, message ->
        when {
            message != null -> call.reject(message)
            result != null -> call.resolve(result)
            else -> call.resolve()
        }
    }

    /**
     * Blank values count as missing and reject the call.
     */
    private fun PluginCall.required(key: String): String? =
        getString(key)?.trim()?.ifBlank { null } ?: null.also { reject("Parâmetro $key ausente.") }

    private companion object {
        const val DRAIN_LIMIT = 500
    }
}
