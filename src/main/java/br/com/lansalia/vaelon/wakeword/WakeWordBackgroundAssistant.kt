/*
 * Answers a spoken command in the background by posting it to an assistant HTTP endpoint, and
 * turns the reply into speakable text with optional MP3 audio. WakeWordBackgroundAssistant reads a
 * stored configuration and refreshes the auth session when it is near expiry or after a 401. It
 * adds refreshed vehicle context, plus the device position when the command calls for it, and maps
 * each failure to a Portuguese message instead of throwing. Top-level helpers decide when location
 * or a refresh is needed, validate the base64 audio against size limits, and rewrite markdown and
 * units into speech capped at 900 characters.
 */
package br.com.lansalia.vaelon.wakeword

import android.content.Context
import android.util.Base64
import br.com.lansalia.vaelon.location.CurrentDeviceLocation
import br.com.lansalia.vaelon.location.CurrentDeviceLocationResolver
import br.com.lansalia.vaelon.location.CurrentLocationCapture
import br.com.lansalia.vaelon.location.CurrentLocationFailure
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale

class WakeWordBackgroundAssistant(context: Context) {
    private val store: WakeWordBackgroundStore = WakeWordBackgroundStore(context)
    private val contextRefresher: WakeWordVehicleContextRefresher =
        WakeWordVehicleContextRefresher(context)
    private val locationResolver: CurrentDeviceLocationResolver =
        CurrentDeviceLocationResolver(context)

    /**
     * Without a stored configuration nothing is sent. Otherwise a near-expiry session is refreshed
     * first, and a 401 triggers one refresh and one retry; a second 401 yields the expired-session
     * message. A WakeWordAuthenticationException from refreshSession also maps to that message.
     * Any other exception, including a JSONException while parsing a 2xx body, becomes the network
     * message.
     */
    internal fun answer(command: String): WakeWordBackgroundAnswer {
        val configuration = store.read() ?: return WakeWordBackgroundAnswer(
            text = "Abra o VÆLON para preparar os comandos de voz em segundo plano."
        )
        return try {
            val freshConfiguration = ensureFreshSession(configuration)
            val first = requestAssistant(freshConfiguration, command)
            // Only one retry is made, so a persistently rejected token cannot loop.
            val response = if (first.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                requestAssistant(refreshSession(freshConfiguration), command)
            } else {
                first
            }
            when (response.code) {
                in 200..299 -> parseWakeWordAssistantResponse(response.body)
                HttpURLConnection.HTTP_UNAUTHORIZED -> WakeWordBackgroundAnswer(
                    "Sua sessão expirou. Abra o VÆLON e entre novamente."
                )
                else -> WakeWordBackgroundAnswer(
                    response.errorMessage()
                        ?: "Não consegui concluir o comando agora. Tente novamente em instantes."
                )
            }
        } catch (_: WakeWordAuthenticationException) {
            WakeWordBackgroundAnswer(
                "Sua sessão expirou. Abra o VÆLON e entre novamente."
            )
        } catch (_: Exception) {
            WakeWordBackgroundAnswer(
                "A rede não respondeu. Seus dados locais continuam disponíveis."
            )
        }
    }

    /**
     * Refreshes ahead of time when the token expires within 90 seconds. This avoids spending a
     * request on a token that is about to be rejected.
     */
    private fun ensureFreshSession(
        configuration: WakeWordBackgroundConfiguration
    ): WakeWordBackgroundConfiguration {
        if (!wakeWordSessionNeedsRefresh(configuration.expiresAtEpochSeconds)) {
            return configuration
        }
        return refreshSession(configuration)
    }

    /**
     * Exchanges the stored refresh token at the Supabase auth token endpoint. A non-2xx status or
     * a blank access_token throws WakeWordAuthenticationException, which answer turns into the
     * expired-session message.
     */
    private fun refreshSession(
        configuration: WakeWordBackgroundConfiguration
    ): WakeWordBackgroundConfiguration {
        val response = postJson(
            url = "${configuration.supabaseUrl.trimEnd('/')}/auth/v1/token?grant_type=refresh_token",
            headers = mapOf(
                "apikey" to configuration.supabasePublishableKey,
                "Authorization" to "Bearer ${configuration.supabasePublishableKey}"
            ),
            body = JSONObject()
                .put("refresh_token", configuration.refreshToken)
                .toString()
        )
        if (response.code !in 200..299) {
            throw WakeWordAuthenticationException()
        }
        val json = JSONObject(response.body)
        val accessToken = json.optString("access_token").takeIf { it.isNotBlank() }
            ?: throw WakeWordAuthenticationException()
        // The server may omit a new refresh token, in which case the old one is kept.
        val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
            ?: configuration.refreshToken
        // An absolute expires_at wins. Otherwise expires_in, defaulting to 3600, is added to now:
        // with now at 1,000,000 and expires_in 3600, the expiry is 1,003,600.
        val expiresAt = json.optLong("expires_at").takeIf { it > 0L }
            ?: (json.optLong("expires_in", 3_600L) + Instant.now().epochSecond)
        val refreshed = configuration.copy(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = expiresAt
        )
        // Persisting the refreshed tokens lets later commands skip the refresh until the new
        // expiry approaches.
        store.save(refreshed)
        return refreshed
    }

    private fun requestAssistant(
        configuration: WakeWordBackgroundConfiguration,
        command: String
    ): WakeWordHttpResponse {
        // Context is rebuilt on every call, so the retry after a 401 refreshes vehicle context and
        // captures location again.
        val context = JSONObject(
            contextRefresher.refresh(
                vehicleContextJson = configuration.vehicleContextJson,
                ownerId = configuration.ownerId,
                vehicleId = configuration.vehicleFingerprint
            )
        )
        refreshCurrentLocationForCommand(context, command)
        // The question is capped at 600 characters; the context object already carries any
        // location added above.
        return postJson(
            url = "${configuration.apiBaseUrl.trimEnd('/')}/api/assistant",
            headers = mapOf(
                "Authorization" to "Bearer ${configuration.accessToken}",
                "Origin" to "capacitor://localhost",
                "X-Vaelon-Client" to "android-capacitor"
            ),
            body = JSONObject()
                .put("question", command.take(600))
                .put("context", context)
                .put("speak", true)
                .toString()
        )
    }

    /**
     * Mutates the given context in place. A successful capture sets vehicleLocation, and
     * permission denied or disabled services set it to JSON null. Any other failure leaves the
     * context as the refresher produced it.
     */
    private fun refreshCurrentLocationForCommand(context: JSONObject, command: String) {
        if (!wakeWordCommandNeedsCurrentLocation(command)) {
            return
        }
        when (
            val capture = locationResolver.capture(
                timeoutMs = CURRENT_LOCATION_TIMEOUT_MS,
                maximumAgeMs = CURRENT_LOCATION_MAXIMUM_AGE_MS
            )
        ) {
            is CurrentLocationCapture.Success -> {
                context.put("vehicleLocation", capture.location.toAssistantJson())
            }
            is CurrentLocationCapture.Failure -> {
                if (capture.reason == CurrentLocationFailure.PERMISSION_DENIED ||
                    capture.reason == CurrentLocationFailure.SERVICES_DISABLED
                ) {
                    context.put("vehicleLocation", JSONObject.NULL)
                }
            }
        }
    }

    /**
     * Nullable readings become JSON null, so every key is always present for the assistant.
     */
    private fun CurrentDeviceLocation.toAssistantJson(): JSONObject {
        return JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracyMeters", accuracyMeters)
            .put(
                "altitudeMeters",
                altitudeMeters ?: JSONObject.NULL
            )
            .put(
                "headingDegrees",
                headingDegrees ?: JSONObject.NULL
            )
            .put(
                "speedKmh",
                speedKmh ?: JSONObject.NULL
            )
            .put("capturedAt", capturedAt)
            .put("source", "device-gps")
    }

    /**
     * A non-2xx status does not throw; the code and error body are returned so the caller can
     * decide. Connection or I/O errors propagate to answer's generic catch. errorStream can be
     * null, which yields an empty body.
     */
    private fun postJson(
        url: String,
        headers: Map<String, String>,
        body: String
    ): WakeWordHttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty(
                "Content-Type",
                "application/json; charset=utf-8"
            )
            headers.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            WakeWordHttpResponse(
                code = code,
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            )
        } finally {
            // Runs even when writing or reading fails, so the connection is always released.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Timeouts are in milliseconds; the read timeout is longer because the assistant may
         * generate audio.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        /**
         * Location capture waits up to 12 seconds and accepts a fix up to 15 seconds old.
         */
        private const val CURRENT_LOCATION_TIMEOUT_MS = 12_000L
        private const val CURRENT_LOCATION_MAXIMUM_AGE_MS = 15_000L
    }
}

private val SUPPORTED_WAKE_WORD_AUDIO_MIME_TYPES = setOf("audio/mpeg", "audio/mp3")
private const val MAX_WAKE_WORD_AUDIO_BYTES = 2_500_000
/**
 * Base64 uses 4 characters per 3 bytes, rounded up: (2,500,000 + 2) / 3 × 4 = 3,333,336
 * characters. This lets oversized audio be rejected before decoding.
 */
private const val MAX_WAKE_WORD_AUDIO_BASE64_CHARACTERS = (MAX_WAKE_WORD_AUDIO_BYTES + 2) / 3 * 4
private const val MAX_WAKE_WORD_SPEECH_CHARACTERS = 900
/**
 * Matched case-insensitively anywhere in the command; weather, traffic and route words trigger a
 * location capture.
 */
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
 * A missing or blank answer returns a fallback message without audio, and invalid JSON throws to
 * the caller. Missing or invalid audio leaves audioMp3 null, so the text is still spoken.
 */
internal fun parseWakeWordAssistantResponse(value: String): WakeWordBackgroundAnswer {
    val json = JSONObject(value)
    val answer = json.optString("answer").trim().ifBlank {
        return WakeWordBackgroundAnswer("Não recebi uma resposta válida. Tente novamente em instantes.")
    }
    val audio = decodeWakeWordAssistantAudio(
        mimeType = json.optString("audioMimeType").trim().lowercase(Locale.ROOT),
        encodedAudio = json.optString("audioBase64").trim()
    )
    return WakeWordBackgroundAnswer(
        text = sanitizeWakeWordSpeech(answer),
        audioMp3 = audio
    )
}

/**
 * The decoder is a parameter so tests can avoid android.util.Base64. MIME parameters are dropped
 * before comparison, so "Audio/MPEG; codec=x" is accepted as audio/mpeg. A decoding exception, an
 * empty result or more than 2,500,000 bytes all yield null.
 */
fun decodeWakeWordAssistantAudio(
    mimeType: String,
    encodedAudio: String,
    decoder: (String) -> ByteArray = { encoded -> Base64.decode(encoded, Base64.DEFAULT) }
): ByteArray? {
    val normalizedMimeType = mimeType.substringBefore(';').trim().lowercase(Locale.ROOT)
    if (normalizedMimeType !in SUPPORTED_WAKE_WORD_AUDIO_MIME_TYPES ||
        encodedAudio.isBlank() ||
        encodedAudio.length > MAX_WAKE_WORD_AUDIO_BASE64_CHARACTERS
    ) {
        return null
    }
    return runCatching { decoder(encodedAudio) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() && it.size <= MAX_WAKE_WORD_AUDIO_BYTES }
}

/**
 * Step order matters. Sources are cut before anything else, images are unwrapped before links, and
 * links keep their label before bare URLs are removed. Headings and list items are finished as
 * sentences before the markup characters * and _ are stripped, because the list pattern needs the
 * asterisk. km/h is rewritten before km so "80 km/h" does not become "80 quilômetros/h". The V
 * rule is case-sensitive: "12V" becomes "12 volts", but "12v" is left unchanged.
 */
fun sanitizeWakeWordSpeech(value: String): String {
    var speech = value.replace(Regex("\\r"), "")
    // Drops everything from a "Fontes:" heading that follows a blank line to the end of the text.
    speech = speech.replace(Regex("\\n{2,}Fontes:\\s*[\\s\\S]*$", RegexOption.IGNORE_CASE), "")
    speech = speech.replace(Regex("!\\[([^]]*)]\\(https?://[^)]+\\)"), "$1")
    speech = speech.replace(Regex("\\[([^]]+)]\\(https?://[^)]+\\)"), "$1")
    speech = speech.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "")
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
    // Spells the brand and OBD-II as they should be pronounced, so "OBD2" becomes "O B D dois".
    speech = speech.replace(Regex("VÆLON", RegexOption.IGNORE_CASE), "Vélon")
    speech = speech.replace(Regex("OBD(?:\\s*-?\\s*II|\\s*2)\\b", RegexOption.IGNORE_CASE), "O B D dois")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*°\\s*C\\b", RegexOption.IGNORE_CASE), "$1 graus Celsius")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*km\\s*/\\s*h\\b", RegexOption.IGNORE_CASE), "$1 quilômetros por hora")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*km\\b", RegexOption.IGNORE_CASE), "$1 quilômetros")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*rpm\\b", RegexOption.IGNORE_CASE), "$1 rotações por minuto")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*%"), "$1 por cento")
    speech = speech.replace(Regex("(\\d(?:[\\d.,]*\\d)?)\\s*V\\b"), "$1 volts")
    // Newlines are collapsed only after the line-based rules above have run, since those rules
    // rely on line anchors.
    speech = speech.replace(Regex("\\n+"), " ")
    speech = speech.replace(Regex("\\s+"), " ")
    // Removes spaces before punctuation, which can be left behind when a URL or markup is removed.
    speech = speech.replace(Regex("\\s+([,.;:!?])"), "$1").trim()
    return speech.truncateWakeWordSpeechAtNaturalBoundary()
}

/**
 * Adds a period so joined lines read as separate sentences: "Verificar óleo" becomes "Verificar
 * óleo.", while "Pronto!" is unchanged.
 */
private fun finishWakeWordSpokenItem(value: String): String {
    val item = value.trim()
    return if (item.isBlank() || Regex("[.!?;:]$").containsMatchIn(item)) item else "$item."
}

/**
 * Text longer than 900 characters is cut to 899 and trimmed. It then ends at the last ". ", "! "
 * or "? " only if that boundary lies at index 630 (70% of 900) or later; otherwise the hard cut
 * stands. For example, a boundary at 700 keeps 701 characters, and the ellipsis keeps the result
 * within 900.
 */
private fun String.truncateWakeWordSpeechAtNaturalBoundary(): String {
    if (length <= MAX_WAKE_WORD_SPEECH_CHARACTERS) return this

    val hardLimit = MAX_WAKE_WORD_SPEECH_CHARACTERS - 1
    val prefix = take(hardLimit).trim()
    val naturalBoundary = maxOf(
        prefix.lastIndexOf(". "),
        prefix.lastIndexOf("! "),
        prefix.lastIndexOf("? ")
    )
    val bounded = if (naturalBoundary >= MAX_WAKE_WORD_SPEECH_CHARACTERS * 0.7) {
        prefix.take(naturalBoundary + 1)
    } else {
        prefix
    }
    return "${bounded.trim()}…"
}
