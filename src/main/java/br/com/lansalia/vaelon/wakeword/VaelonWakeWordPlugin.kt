/*
 * Exposes an Android wake-word foreground service to JavaScript as a Capacitor plugin. Starting
 * goes through a fixed chain: recognizer availability, then microphone permission, then
 * notification permission (each prompt resumes in its own callback), and only then an ACTION_START
 * intent. Stop, speak and status work from two shared stores: SharedPreferences flags, which this
 * class only reads, and the background configuration in WakeWordBackgroundStore. While the plugin
 * is loaded, the two bridges attached in load forward service events to JavaScript listeners on
 * the UI thread; handleOnDestroy detaches them.
 */
package br.com.lansalia.vaelon.wakeword

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(
    name = "VaelonWakeWord",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class VaelonWakeWordPlugin : Plugin() {
    /**
     * Lazy, so the preferences file is opened on first use rather than when the plugin object is
     * built.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            STATE_PREFERENCES,
            Context.MODE_PRIVATE
        )
    }
    private val backgroundStore by lazy { WakeWordBackgroundStore(context) }

    companion object {
        const val STATE_PREFERENCES = "vaelon_wake_word_state"
        const val KEY_ACTIVE = "active"
        const val KEY_LISTENING = "listening"
    }

    override fun load() {
        // Each recognized command becomes a "command" event; true asks Capacitor to retain the
        // event until a listener consumes it.
        WakeWordCommandBridge.attach { command ->
            activity.runOnUiThread {
                notifyListeners(
                    "command",
                    JSObject()
                        .put("id", command.id)
                        .put("transcript", command.transcript)
                        .put("recognizedAt", command.recognizedAt),
                    true
                )
            }
        }
        // The event payload is empty, so JavaScript must fetch details itself, for example through
        // backgroundSession or status.
        WakeWordBackgroundResultBridge.attach {
            activity.runOnUiThread {
                notifyListeners("backgroundResult", JSObject(), true)
            }
        }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Availability is checked first, so a device without a recognizer never sees a permission
        // prompt.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            call.reject("O reconhecimento de voz do Android não está disponível neste aparelho.")
            return
        }
        if (!hasMicrophonePermission()) {
            // Capacitor keeps the call and passes the same call to the named callback once the
            // user answers.
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback")
            return
        }
        requestNotificationOrStart(call)
    }

    @PermissionCallback
    private fun microphonePermissionCallback(call: PluginCall) {
        // The permission is checked again because the user may have denied the prompt.
        if (!hasMicrophonePermission()) {
            call.reject("Autorize o microfone para usar a palavra de ativação Cortana.")
            return
        }
        requestNotificationOrStart(call)
    }

    @PermissionCallback
    private fun notificationPermissionCallback(call: PluginCall) {
        if (!hasNotificationPermission()) {
            call.reject("Autorize notificações para manter e encerrar a escuta do VÆLON.")
            return
        }
        startService(call)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Credentials are cleared before the stop intent is sent, so they are gone even if that
        // intent fails.
        backgroundStore.clear()
        runCatching {
            // Resolves once the intent is accepted, not once the service has actually stopped.
            context.startService(
                Intent(context, WakeWordService::class.java)
                    .setAction(WakeWordService.ACTION_STOP)
            )
        }.onSuccess {
            call.resolve()
        }.onFailure { error ->
            call.reject(
                "Não foi possível encerrar a palavra de ativação.",
                error.asException()
            )
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(statusPayload())
    }

    @PluginMethod
    fun configureBackground(call: PluginCall) {
        // Any failure here (missing field, bad URL, rejected expiry, failed save) reaches
        // onFailure, which clears the store. For example, a missing refreshToken throws
        // "Configuração refreshToken ausente.", and that message goes to reject.
        runCatching {
            val apiBaseUrl = call.requiredString("apiBaseUrl")
            val supabaseUrl = call.requiredString("supabaseUrl")
            validateBaseUrl(apiBaseUrl)
            validateBaseUrl(supabaseUrl)
            val vehicleContext = call.getObject("context")
                ?: throw IllegalArgumentException("Contexto veicular ausente.")
            backgroundStore.save(
                WakeWordBackgroundConfiguration(
                    apiBaseUrl = apiBaseUrl,
                    supabaseUrl = supabaseUrl,
                    supabasePublishableKey = call.requiredString("supabasePublishableKey"),
                    accessToken = call.requiredString("accessToken"),
                    refreshToken = call.requiredString("refreshToken"),
                    expiresAtEpochSeconds = WakeWordSessionPolicy.requireExpiryEpochSeconds(
                        call.data.opt("expiresAt")
                    ),
                    ownerId = call.requiredString("ownerId"),
                    vehicleFingerprint = call.getString("vehicleFingerprint")
                        ?.trim()
                        ?.ifBlank { null },
                    vehicleContextJson = vehicleContext.toString()
                )
            )
            call.resolve(statusPayload())
        }.onFailure { error ->
            backgroundStore.clear()
            call.reject(
                error.message ?: "Não foi possível preparar a voz em segundo plano.",
                error.asException()
            )
        }
    }

    @PluginMethod
    fun clearBackground(call: PluginCall) {
        backgroundStore.clear()
        call.resolve()
    }

    @PluginMethod
    fun backgroundSession(call: PluginCall) {
        // A null result means nothing is stored, either because it was never configured or because
        // it was cleared.
        val configuration = backgroundStore.read()
        if (configuration == null) {
            call.resolve(JSObject().put("available", false))
            return
        }
        call.resolve(
            JSObject()
                .put("available", true)
                .put("accessToken", configuration.accessToken)
                .put("refreshToken", configuration.refreshToken)
                .put("expiresAt", configuration.expiresAtEpochSeconds)
        )
    }

    @PluginMethod
    fun openBackgroundSettings(call: PluginCall) {
        runCatching {
            // NEW_TASK is required because the plugin context may not be an activity. The target
            // is the app's details page.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            call.resolve()
        }.onFailure { error ->
            call.reject(
                "Não foi possível abrir as configurações de bateria do Android.",
                error.asException()
            )
        }
    }

    @PluginMethod
    fun speak(call: PluginCall) {
        // Example: "  hi  " becomes "hi"; "   " becomes "" and then null, so the call is rejected;
        // a 1000-character text is cut to its first 900 characters.
        val speech = call.getString("text")?.trim()?.take(900)?.ifBlank { null }
        if (speech == null) {
            call.reject("Resposta de voz vazia.")
            return
        }
        // The active flag is read from preferences, so speech is refused unless the stored state
        // says listening is on.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) {
            call.reject("A palavra de ativação não está ativa.")
            return
        }
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, WakeWordService::class.java)
                    .setAction(WakeWordService.ACTION_SPEAK)
                    .putExtra(WakeWordService.EXTRA_SPEECH, speech)
            )
        }.onSuccess {
            call.resolve()
        }.onFailure { error ->
            call.reject("Não foi possível falar a resposta.", error.asException())
        }
    }

    /**
     * The bridges are detached before super so that events stop being posted to this plugin.
     */
    override fun handleOnDestroy() {
        WakeWordCommandBridge.detach()
        WakeWordBackgroundResultBridge.detach()
        super.handleOnDestroy()
    }

    private fun requestNotificationOrStart(call: PluginCall) {
        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback")
            return
        }
        startService(call)
    }

    /**
     * The status reports active = true directly, because the stored flag may not yet reflect the
     * service that was just started.
     */
    private fun startService(call: PluginCall) {
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, WakeWordService::class.java)
                    .setAction(WakeWordService.ACTION_START)
            )
            call.resolve(statusPayload(active = true))
        }.onFailure { error ->
            call.reject(
                "O Android não permitiu iniciar a escuta. Mantenha o VÆLON visível e tente novamente.",
                error.asException()
            )
        }
    }

    /**
     * A non-null active overrides the stored flag; backgroundReady performs a full store read.
     */
    private fun statusPayload(active: Boolean? = null): JSObject {
        return JSObject()
            .put("available", SpeechRecognizer.isRecognitionAvailable(context))
            .put("active", active ?: preferences.getBoolean(KEY_ACTIVE, false))
            .put("listening", preferences.getBoolean(KEY_LISTENING, false))
            .put("phrase", WakeWordContract.PRIMARY_PHRASE)
            .put("backgroundReady", backgroundStore.read() != null)
            .put("batteryOptimizationIgnored", batteryOptimizationIgnored())
    }

    private fun batteryOptimizationIgnored(): Boolean {
        val powerManager = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not ignored.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    /**
     * Whitespace-only values count as missing; the exception message names the key.
     */
    private fun PluginCall.requiredString(key: String): String =
        getString(key)?.trim()?.ifBlank { null }
            ?: throw IllegalArgumentException("Configuração $key ausente.")

    // Debuggable builds may use plain HTTP; release builds require HTTPS.
    private fun validateBaseUrl(value: String) {
        val uri = Uri.parse(value)
        val debuggable = (context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        require(!uri.host.isNullOrBlank() && (uri.scheme == "https" || debuggable)) {
            "A voz em segundo plano exige um endereço HTTPS válido."
        }
    }

    private fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasNotificationPermission(): Boolean {
        // Below API 33 there is no runtime notification permission, so it is treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * reject accepts only Exception, so an Error is wrapped while keeping its message and cause.
     */
    private fun Throwable.asException(): Exception =
        this as? Exception ?: IllegalStateException(message ?: "Falha nativa.", this)
}
