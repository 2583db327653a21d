/*
 * Pairs the command text, if there is one, with whether the wake phrase was heard.
 */
package br.com.lansalia.vaelon.wakeword

internal data class WakeWordInterpretation(
    val command: String?,
    val wakePhraseDetected: Boolean,
)
