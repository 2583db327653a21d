/*
 * Maps a SpeechRecognizer error code to how listening should continue.
 */
package br.com.lansalia.vaelon.wakeword

import android.speech.SpeechRecognizer

/**
 * How a persistent recognizer failure is handled.
 */
enum class WakeWordRecognitionRecovery {
    RETRY,
    SWITCH_TO_SYSTEM,
    STOP
}

/**
 * Missing permission always stops. An unsupported or unavailable language switches to the system
 * recognizer only when the on-device one is in use, and stops otherwise. Every other code retries.
 */
fun wakeWordRecoveryFor(error: Int, usingOnDeviceRecognizer: Boolean): WakeWordRecognitionRecovery = when (error) {
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> WakeWordRecognitionRecovery.STOP
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> if (usingOnDeviceRecognizer) {
        WakeWordRecognitionRecovery.SWITCH_TO_SYSTEM
    } else {
        WakeWordRecognitionRecovery.STOP
    }
    else -> WakeWordRecognitionRecovery.RETRY
}
