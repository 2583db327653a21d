/*
 * Interprets one speech transcript as a wake-word activation, a spoken command, or both. Text is
 * accent-stripped and lowercased only for matching: interpret finds an alias with wakeWordPattern,
 * commandTail skips past it and any follow-up prompt phrase, and commandFrom trims the rest and
 * rejects filler sounds. Offsets found in the normalized text are cut from the original, so a
 * returned command keeps its case and accents.
 */
package br.com.lansalia.vaelon.wakeword

import java.text.Normalizer
import java.util.Locale

object WakeWordPhraseParser {
    /**
     * When awaitingCommand is set, the whole transcript counts as the command if no alias is
     * found. Otherwise an alias is required, and null is returned without one.
     */
    internal fun interpret(transcript: String, awaitingCommand: Boolean): WakeWordInterpretation? {
        val original = transcript.trim()
        if (original.isBlank()) return null
        val normalized = normalize(original)
        if (awaitingCommand) {
            val wakeWordMatch = wakeWordPattern.find(normalized)
            val tail = wakeWordMatch?.let {
                commandTail(original, normalized, it)
            } ?: original
            // An alias with no usable command still reports the wake phrase. No alias and no
            // command yields null.
            val command = commandFrom(tail) ?: return if (wakeWordMatch != null) WakeWordInterpretation(null, true) else null
            return WakeWordInterpretation(command, wakeWordMatch != null)
        }
        val match = wakeWordPattern.find(normalized) ?: return null
        return WakeWordInterpretation(commandFrom(commandTail(original, normalized, match)), wakePhraseDetected = true)
    }

    private fun commandTail(original: String, normalized: String, wakeWordMatch: MatchResult): String {
        // Example: a match range of 0..5 gives afterOffset 6. If the prompt pattern then matches 4
        // characters, the tail starts at index 10 of original.
        val afterOffset = wakeWordMatch.range.last + 1
        val afterWakeWord = normalized.substring(afterOffset)
        val prompt = wakePromptPattern.find(afterWakeWord)
        val promptOffset = afterOffset + (prompt?.range?.last?.plus(1) ?: 0)
        return original.substring(promptOffset)
    }
    private val wakeWordPattern = Regex(
        "\\b(?:${WakeWordContract.ALIASES.joinToString("|") { Regex.escape(it) }})\\b",
        RegexOption.IGNORE_CASE
    )
    private val wakePromptPattern = Regex(
        "^[\\s,.:;!?-]*(?:(?:voce|ce)\\s*)?(?:esta|ta)\\s+acordad[oa]\\b[?.,!;: ]*",
        RegexOption.IGNORE_CASE
    )
    private val nonCommandFiller = Regex(
        "(?iu)^(?:a+h+|h+[aã]+|hu+m+|h+m+|e+|oi)$"
    )
    private val commandPrefixCharacters = charArrayOf(' ', ',', '.', '?', '!', ':', ';', '-')

    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)

    /**
     * Example: ", hmm" trims to "hmm", which matches the filler pattern, so the result is null.
     * Any single remaining character is also rejected.
     */
    private fun commandFrom(value: String): String? =
        value.trimStart(*commandPrefixCharacters)
            .trimEnd()
            .takeIf { it.length >= 2 && !nonCommandFiller.matches(it) }
}
