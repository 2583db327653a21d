/*
 * Turns a service result holding up to four response frames into a CarDiagnostics. hexBytes cleans
 * each frame's payloadLines into byte lists. codes scans those lines for a response mode byte and
 * decodes the byte pairs that follow it, while readiness reads the lamp flag and the count after
 * the 0x41 0x01 sequence. Evidence and timestamp are taken across all four frames, so the
 * readiness frame counts toward both.
 */
package br.com.lansalia.vaelon.car

import com.getcapacitor.JSObject
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object CarDiagnosticsParser {
    fun fromServiceResult(result: JSObject): CarDiagnostics {
        val storedFrame = result.optJSONObject("stored")
        val pendingFrame = result.optJSONObject("pending")
        val permanentFrame = result.optJSONObject("permanent")
        val readinessFrame = result.optJSONObject("sinceClear")

        val readiness = readinessFrame?.let(::readiness)
        val frames = listOf(storedFrame, pendingFrame, permanentFrame, readinessFrame)

        return CarDiagnostics(
            capturedAt = newestCapturedAt(frames),
            milOn = readiness?.first,
            confirmedDtcCount = readiness?.second,
            storedCodes = codes(storedFrame, responseMode = 0x43),
            pendingCodes = codes(pendingFrame, responseMode = 0x47),
            permanentCodes = codes(permanentFrame, responseMode = 0x4A),
            evidence = evidenceForResponses(
                frames.map { frame ->
                    frame?.optString("status").orEmpty() to (frame?.optJSONArray("payloadLines")?.length() ?: 0)
                },
            ),
        )
    }

    /**
     * A single frame with status "ok" and at least one payload line makes the reading LIVE; absent
     * frames arrive as ("", 0) and never count.
     */
    internal fun evidenceForResponses(responses: List<Pair<String, Int>>): CarEvidence =
        if (responses.any { (status, payloadCount) -> status == "ok" && payloadCount > 0 }) {
            CarEvidence.LIVE
        } else {
            CarEvidence.UNAVAILABLE
        }

    internal fun codes(frame: JSONObject?, responseMode: Int): List<String> {
        val payload = frame?.optJSONArray("payloadLines") ?: return emptyList()
        return buildList {
            for (line in payload.stringValues()) {
                val bytes = hexBytes(line)
                // Only the first occurrence of the mode byte is used; everything after it is read
                // as two-byte codes, and a trailing odd byte is dropped.
                val modeIndex = bytes.indexOf(responseMode)
                if (modeIndex < 0) continue
                bytes
                    .drop(modeIndex + 1)
                    .chunked(2)
                    .mapNotNull { pair -> if (pair.size == 2) decodeCode(pair[0], pair[1]) else null }
                    .forEach(::add)
            }
        }.distinct().take(24)
    }

    internal fun decodeCode(high: Int, low: Int): String? {
        if (high == 0 && low == 0) return null
        // The top two bits pick the letter; for example high 0x01 and low 0x33 give 'P', then
        // digits 0, 1, 3, 3, producing P0133.
        val family = when ((high shr 6) and 0x03) {
            0 -> 'P'
            1 -> 'C'
            2 -> 'B'
            else -> 'U'
        }
        return "%c%1X%1X%1X%1X".format(
            family,
            (high shr 4) and 0x03,
            high and 0x0F,
            (low shr 4) and 0x0F,
            low and 0x0F,
        )
    }

    private fun readiness(frame: JSONObject): Pair<Boolean, Int>? {
        val payload = frame.optJSONArray("payloadLines") ?: return null
        payload.stringValues().forEach { line ->
            val bytes = hexBytes(line)
            val index = bytes.indices.firstOrNull { it + 2 < bytes.size && bytes[it] == 0x41 && bytes[it + 1] == 0x01 }
            if (index != null) {
                val byte = bytes[index + 2]
                // The top bit is the lamp flag and the low seven bits are the count, so byte 0x83
                // gives true and 3; the first matching line wins.
                return ((byte and 0x80) != 0) to (byte and 0x7F)
            }
        }
        return null
    }

    private fun newestCapturedAt(frames: List<JSONObject?>): String =
        frames.mapNotNull { it?.optString("capturedAt").orEmpty().takeIf(String::isNotBlank) }
            .maxByOrNull { runCatching { Instant.parse(it) }.getOrDefault(Instant.EPOCH) }
            ?: Instant.now().toString()

    private fun hexBytes(value: String): List<Int> {
        val clean = value.replace(Regex("[^0-9A-F]", RegexOption.IGNORE_CASE), "")
        // For example "41 01 83" becomes [0x41, 0x01, 0x83]; an odd digit count discards the whole
        // line.
        if (clean.length < 2 || clean.length % 2 != 0) return emptyList()
        return clean.chunked(2).mapNotNull { it.toIntOrNull(16) }
    }

    private fun JSONArray.stringValues(): List<String> =
        (0 until length()).mapNotNull { index -> optString(index).takeIf(String::isNotBlank) }
}
