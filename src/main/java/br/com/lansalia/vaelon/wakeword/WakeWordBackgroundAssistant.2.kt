package br.com.lansalia.vaelon.wakeword

import android.util.Base64
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * Compared against the type after parameters are stripped and it is lower-cased.
 */
private val SUPPORTED_WAKE_WORD_AUDIO_MIME_TYPES = setOf("audio/mpeg", "audio/mp3")
private const val MAX_WAKE_WORD_AUDIO_BYTES = 2_500_000
/**
 * Longest Base64 text that can decode to the byte cap: (2_500_000 + 2) / 3 * 4 = 3_333_336
 * characters. Longer input is rejected before decoding.
 */
private const val MAX_WAKE_WORD_AUDIO_BASE64_CHARACTERS = (MAX_WAKE_WORD_AUDIO_BYTES + 2) / 3 * 4
private const val MAX_WAKE_WORD_SPEECH_CHARACTERS = 900
private val LOCATION_COMMAND_PATTERN =
    Regex(
        """\b(clima|tempo|chuva|chove|chover|chovendo|previs[aã]o|meteorologia|tempestade|alerta meteorol[oó]gico|tr[aâ]nsito|rota|trajeto|destino|waze|ir para|at[eé])\b""",
        RegexOption.IGNORE_CASE
    )

fun wakeWordCommandNeedsCurrentLocation(value: String): Boolean =
    LOCATION_COMMAND_PATTERN.containsMatchIn(value)

/** A session is refreshed once it expires within the next 90 seconds. */
fun wakeWordSessionNeedsRefresh(
    expiresAtEpochSeconds: Long,
    nowEpochSeconds: Long = Instant.now().epochSecond
): Boolean = expiresAtEpochSeconds <= nowEpochSeconds + 90

/**
 * Throws JSONException if the body isn't a JSON object. Unusable audio yields a text-only answer.
 */
fun parseWakeWordAssistantResponse(value: String): WakeWordBackgroundAnswer {
    val json = JSONObject(value)
    // Returns from the whole function with a fallback message and no audio when "answer" is
    // missing or blank.
    val answer = json.optString("answer").trim().ifBlank {
        return WakeWordBackgroundAnswer("Não recebi uma resposta válida. Tente novamente em instantes.")
    }
    val audio = decodeWakeWordAssistantAudio(
        mimeType = json.optString("audioMimeType").trim().lowercase(Locale.ROOT),
        encodedAudio = json.optString("audioBase64").trim()
    )
    return WakeWordBackgroundAnswer(
        message = sanitizeWakeWordSpeech(answer),
        audioBytes = audio
    )
}

fun decodeWakeWordAssistantAudio(
    mimeType: String,
    encodedAudio: String,
    decoder: (String) -> ByteArray = { encoded -> Base64.decode(encoded, Base64.DEFAULT) }
): ByteArray? {
    // "Audio/MPEG; codec=x" becomes "audio/mpeg".
    val normalizedMimeType = mimeType.substringBefore(';').trim().lowercase(Locale.ROOT)
    if (normalizedMimeType !in SUPPORTED_WAKE_WORD_AUDIO_MIME_TYPES ||
        encodedAudio.isBlank() ||
        encodedAudio.length > MAX_WAKE_WORD_AUDIO_BASE64_CHARACTERS
    ) {
        return null
    }
    // A decoder exception, an empty result or more than 2_500_000 bytes all give null.
    return runCatching { decoder(encodedAudio) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() && it.size <= MAX_WAKE_WORD_AUDIO_BYTES }
}

fun sanitizeWakeWordSpeech(value: String): String {
    var speech = value.replace(Regex("\\r"), "")
    // Drops a "Fontes:" section and everything after it, but only when it follows a blank line.
    speech = speech.replace(Regex("\\n{2,}Fontes:\\s*[\\s\\S]*$", RegexOption.IGNORE_CASE), "")
    // Images must go before plain links, or the inner "[alt](url)" would match and leave a stray
    // "!".
    speech = speech.replace(Regex("!\\[([^]]*)]\\(https?://[^)]+\\)"), "$1")
    speech = speech.replace(Regex("\\[([^]]+)]\\(https?://[^)]+\\)"), "$1")
    speech = speech.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "")
    // Headings and list items get a closing period, so they still read as separate sentences once
    // newlines are collapsed.
    speech = speech.replace(Regex("(?m)^#{1,6}\\s*(.+)$")) {
        finishWakeWordSpokenItem(it.groupValues[1])
    }
    speech = speech.replace(Regex("(?m)^\\s*[-*+]\\s+(.+)$")) {
        finishWakeWordSpokenItem(it.groupValues[1])
    }
    speech = speech.replace(Regex("(?m)^\\s*\\d+[.)]\\s+(.+)$")) {
        finishWakeWordSpokenItem(it.groupValues[1])
    }
    speech = speech.replace(Regex("(?m)^\\s*>\\s?"), "")
    speech = speech.replace("|", ", ")
    speech = speech.replace(Regex("[*_`~]"), "")
    speech = speech.replace(Regex("VÆLON", RegexOption.IGNORE_CASE), "Vélon")
    speech = speech.replace(Regex("OBD(?:\\s*-?\\s*II|\\s*2)\\b", RegexOption.IGNORE_CASE), "O B D dois")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*°\\s*C\\b", RegexOption.IGNORE_CASE), "$1 graus Celsius")
    // Must run before the bare "km" rule, because "km\b" also matches inside "km/h": "80 km/h"
    // becomes "80 quilômetros por hora".
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*km\\s*/\\s*h\\b", RegexOption.IGNORE_CASE), "$1 quilômetros por hora")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*km\\b", RegexOption.IGNORE_CASE), "$1 quilômetros")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*rpm\\b", RegexOption.IGNORE_CASE), "$1 rotações por minuto")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*%"), "$1 por cento")
    // Case-sensitive, so a lowercase "v" is not expanded.
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*V\\b"), "$1 volts")
    speech = speech.replace(Regex("\\n+"), " ")
    speech = speech.replace(Regex("\\s+"), " ")
    speech = speech.replace(Regex("\\s+([,.;:!?])"), "$1").trim()
    return speech.truncateWakeWordSpeechAtNaturalBoundary()
}

private fun finishWakeWordSpokenItem(value: String): String {
    val item = value.trim()
    return if (item.isBlank() || Regex("[.!?;:]$").containsMatchIn(item)) item else "$item."
}

private fun String.truncateWakeWordSpeechAtNaturalBoundary(): String {
    if (length <= MAX_WAKE_WORD_SPEECH_CHARACTERS) return this

    // One below the limit leaves room for the ellipsis, so the result never exceeds 900
    // characters.
    val hardLimit = MAX_WAKE_WORD_SPEECH_CHARACTERS - 1
    val prefix = take(hardLimit).trim()
    val naturalBoundary = maxOf(
        prefix.lastIndexOf(". "),
        prefix.lastIndexOf("! "),
        prefix.lastIndexOf("? ")
    )
    // A sentence end counts only at index 630 (900 * 0.7) or later, so the cut never drops most of
    // the text. Otherwise the raw prefix is kept.
    val bounded = if (naturalBoundary >= MAX_WAKE_WORD_SPEECH_CHARACTERS * 0.7) {
        prefix.take(naturalBoundary + 1)
    } else {
        prefix
    }
    return "${bounded.trim()}…"
}
