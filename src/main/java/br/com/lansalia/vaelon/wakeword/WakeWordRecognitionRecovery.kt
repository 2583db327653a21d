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
