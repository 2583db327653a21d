/*
 * Derives a voice-assistant readiness snapshot from platform checks and from flags shared with the
 * wake-word plugin, then starts or stops the wake-word service from it. state() reads speech
 * availability, microphone and notification permissions, the stored background session, and the
 * active and listening flags. It then picks one driver-facing message by priority. toggle() calls
 * state() first and uses that fresh snapshot to decide whether WakeWordService gets a stop or a
 * start intent.
 */
package br.com.lansalia.vaelon.car

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat

import br.com.lansalia.vaelon.wakeword.VaelonWakeWordPlugin
import br.com.lansalia.vaelon.wakeword.WakeWordBackgroundStore
import br.com.lansalia.vaelon.wakeword.WakeWordService

class CarVoiceController(private val context: Context) {
    /**
     * Opened under the plugin's own preference name, so the flags read below are whatever the
     * wake-word side stored there. Missing keys read as false.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(VaelonWakeWordPlugin.STATE_PREFERENCES, Context.MODE_PRIVATE)

    fun state(): CarVoiceState {
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        val audioPermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        // Before Android 13 (TIRAMISU) notifications need no runtime grant, so the check counts as
        // passed.
        val notificationPermission =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        // Readiness only requires the store to return something non-null. Its contents are not
        // inspected here.
        val backgroundReady = WakeWordBackgroundStore(context).read() != null
        val active = preferences.getBoolean(VaelonWakeWordPlugin.KEY_ACTIVE, false)
        val listening = preferences.getBoolean(VaelonWakeWordPlugin.KEY_LISTENING, false)

        // Branches are tested in order and the first failing check wins. For example, with the
        // microphone denied and no background session, the microphone message is shown. Listening
        // is tested before active, so when both flags are true the listening text appears.
        val message =
            when {
                !available -> {
                    "O reconhecimento de voz não está disponível neste aparelho."
                }

                !audioPermission -> {
                    "Autorize o microfone no celular antes de dirigir."
                }

                !notificationPermission -> {
                    "Autorize notificações no celular para manter a escuta ativa."
                }

                !backgroundReady -> {
                    "Abra o assistente no celular uma vez para preparar a sessão segura."
                }

                listening -> {
                    "Ouvindo ‘Cortana’ pelo microfone do celular."
                }

                active -> {
                    "Assistente ativo e preparando a próxima escuta."
                }

                else -> {
                    "Pronto para ativar a escuta por ‘Cortana’."
                }
            }

        return CarVoiceState(
            available = available,
            active = active,
            listening = listening,
            backgroundReady = backgroundReady,
            permissionReady = audioPermission && notificationPermission,
            message = message,
        )
    }

    // Returns null on success, otherwise an error message for the driver.
    fun toggle(): String? {
        val current = state()
        // An active assistant is stopped without rechecking permissions. A failure to deliver the
        // stop intent becomes the exception's message, or the fallback text when that message is
        // null.
        if (current.active) {
            return runCatching {
                context.startService(
                    Intent(context, WakeWordService::class.java)
                        .setAction(WakeWordService.ACTION_STOP),
                )
            }.exceptionOrNull()?.let { it.message ?: "Não foi possível encerrar a escuta." }
        }

        // Starting is refused while any prerequisite is missing. The message state() picked
        // already names the first missing one.
        if (
            !current.available ||
            !current.permissionReady ||
            !current.backgroundReady
        ) {
            return current.message
        }

        // ContextCompat uses the foreground-service start on API 26 and later. An exception thrown
        // by that call is returned as text instead of propagating to the car host.
        return runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, WakeWordService::class.java)
                    .setAction(WakeWordService.ACTION_START),
            )
        }.exceptionOrNull()?.let { it.message ?: "O Android não permitiu iniciar a escuta." }
    }
}
