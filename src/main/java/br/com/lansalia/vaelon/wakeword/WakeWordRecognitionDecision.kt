/*
 * Reduces a recognizer's alternative transcripts to one decision by running each through
 * WakeWordPhraseParser.interpret. A command from any alternative outranks a bare wake phrase, and
 * IGNORE is returned only when no alternative yields either.
 */
package br.com.lansalia.vaelon.wakeword

data class WakeWordRecognitionDecision(
    val type: WakeWordRecognitionDecisionType,
    val command: String? = null
)

/**
 * Combines alternatives from one recognizer result.  Any actionable command wins over merely
 * recognizing the activation phrase.
 */
fun decideWakeWordRecognition(alternatives: List<String>, awaitingCommand: Boolean): WakeWordRecognitionDecision {
    val interpretations = alternatives.mapNotNull { WakeWordPhraseParser.interpret(it, awaitingCommand) }
    /**
     * Alternatives are checked in list order, so the first one carrying a command supplies it.
     */
    interpretations.firstNotNullOfOrNull { it.command }?.takeIf { it.isNotBlank() }?.let {
        return WakeWordRecognitionDecision(WakeWordRecognitionDecisionType.COMMAND, it)
    }
    if (interpretations.any { it.wakePhraseDetected }) {
        return WakeWordRecognitionDecision(WakeWordRecognitionDecisionType.PROMPT_FOR_COMMAND)
    }
    return WakeWordRecognitionDecision(WakeWordRecognitionDecisionType.IGNORE)
}

fun containsWakePhraseAlternative(alternatives: List<String>): Boolean = alternatives.any {
    WakeWordPhraseParser.interpret(it, awaitingCommand = false)?.wakePhraseDetected == true
}

/**
 * Returns null instead of an IGNORE decision, so callers can tell that the partial results gave
 * nothing.
 */
fun recoverWakeWordRecognitionFromPartials(alternatives: List<String>, awaitingCommand: Boolean): WakeWordRecognitionDecision? =
    decideWakeWordRecognition(alternatives, awaitingCommand).takeIf { it.type != WakeWordRecognitionDecisionType.IGNORE }
