package br.com.lansalia.vaelon.wakeword

/**
 * command is set only for COMMAND decisions; the other types leave it null.
 */
data class WakeWordRecognitionDecision(
    val type: WakeWordRecognitionDecisionType,
    val command: String? = null
)
