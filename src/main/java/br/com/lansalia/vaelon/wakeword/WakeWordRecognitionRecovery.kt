package br.com.lansalia.vaelon.wakeword

/**
 * How a persistent recognizer failure is handled.
 */
enum class WakeWordRecognitionRecovery {
    /**
     * Fallback for every error code not mapped to another outcome.
     */
    RETRY,
    SWITCH_TO_SYSTEM,
    STOP
}

private const val ERROR_INSUFFICIENT_PERMISSIONS = 9
private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
private const val ERROR_LANGUAGE_UNAVAILABLE = 13

/**
 * Permission errors always stop. Language errors switch only away from the on-device recognizer;
 * on the system one they stop.
 */
fun wakeWordRecoveryFor(error: Int, usingOnDeviceRecognizer: Boolean): WakeWordRecognitionRecovery = when (error) {
    ERROR_INSUFFICIENT_PERMISSIONS -> WakeWordRecognitionRecovery.STOP
    ERROR_LANGUAGE_NOT_SUPPORTED,
    ERROR_LANGUAGE_UNAVAILABLE -> if (usingOnDeviceRecognizer) {
        WakeWordRecognitionRecovery.SWITCH_TO_SYSTEM
    } else {
        WakeWordRecognitionRecovery.STOP
    }
    else -> WakeWordRecognitionRecovery.RETRY
}
