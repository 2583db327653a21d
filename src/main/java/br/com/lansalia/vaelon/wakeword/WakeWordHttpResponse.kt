/*
 * Holds an HTTP status code and body. errorMessage returns the trimmed JSON "error" field, or null
 * if it is blank or cannot be parsed.
 */
package br.com.lansalia.vaelon.wakeword

import org.json.JSONObject

internal data class WakeWordHttpResponse(
    val code: Int,
    val body: String,
) {
    fun errorMessage(): String? =
        runCatching {
            JSONObject(body).optString("error").trim().ifBlank { null }
        }.getOrNull()
}
