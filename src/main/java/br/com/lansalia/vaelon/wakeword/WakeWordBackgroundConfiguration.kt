/*
 * Holds the endpoints, session tokens, owner and vehicle data for background wake-word work, and
 * round-trips them through a JSON string with toJson and fromJson.
 */
package br.com.lansalia.vaelon.wakeword

import org.json.JSONObject

data class WakeWordBackgroundConfiguration(
    val apiBaseUrl: String,
    val supabaseUrl: String,
    val supabasePublishableKey: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
    val ownerId: String,
    val vehicleFingerprint: String?,
    val vehicleContextJson: String
) {
    /**
     * vehicleContextJson must parse as a JSON object, otherwise JSONObject throws; it is nested as
     * an object, not a string. A null fingerprint is written as JSON null, so the key is always
     * present.
     */
    fun toJson(): String = JSONObject()
        .put("apiBaseUrl", apiBaseUrl)
        .put("supabaseUrl", supabaseUrl)
        .put("supabasePublishableKey", supabasePublishableKey)
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("expiresAtEpochSeconds", expiresAtEpochSeconds)
        .put("ownerId", ownerId)
        .put("vehicleFingerprint", vehicleFingerprint ?: JSONObject.NULL)
        .put("vehicleContext", JSONObject(vehicleContextJson))
        .toString()

    companion object {
        // Throws JSONException when any required key is missing. A missing key, JSON null or a
        // blank fingerprint such as "  " becomes null, and " abc " becomes "abc". vehicleContext
        // is re-serialized, so its spacing may differ from the input.
        fun fromJson(value: String): WakeWordBackgroundConfiguration {
            val json = JSONObject(value)
            return WakeWordBackgroundConfiguration(
                apiBaseUrl = json.getString("apiBaseUrl"),
                supabaseUrl = json.getString("supabaseUrl"),
                supabasePublishableKey = json.getString("supabasePublishableKey"),
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                expiresAtEpochSeconds = json.getLong("expiresAtEpochSeconds"),
                ownerId = json.getString("ownerId"),
                vehicleFingerprint = json.opt("vehicleFingerprint")
                    .takeUnless { it == JSONObject.NULL }
                    ?.toString()
                    ?.trim()
                    ?.ifBlank { null },
                vehicleContextJson = json.getJSONObject("vehicleContext").toString()
            )
        }
    }
}
