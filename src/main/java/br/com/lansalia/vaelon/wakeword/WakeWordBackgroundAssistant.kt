package br.com.lansalia.vaelon.wakeword

import android.content.Context
import br.com.lansalia.vaelon.location.CurrentDeviceLocation
import br.com.lansalia.vaelon.location.CurrentDeviceLocationResolver
import br.com.lansalia.vaelon.location.CurrentLocationCapture
import br.com.lansalia.vaelon.location.CurrentLocationFailure
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

class WakeWordBackgroundAssistant(context: Context) {
    private val store: WakeWordBackgroundStore = WakeWordBackgroundStore(context)
    private val contextRefresher: WakeWordVehicleContextRefresher =
        WakeWordVehicleContextRefresher(context)
    private val locationResolver: CurrentDeviceLocationResolver =
        CurrentDeviceLocationResolver(context)

    fun answer(command: String): WakeWordBackgroundAnswer {
        val configuration = store.read() ?: return WakeWordBackgroundAnswer(
            speech = "Abra o VÆLON para preparar os comandos de voz em segundo plano."
        )
        return try {
            val freshConfiguration = ensureFreshSession(configuration)
            val first = requestAssistant(freshConfiguration, command)
            val response = if (first.code == 401) {
                requestAssistant(refreshSession(freshConfiguration), command)
            } else {
                first
            }
            when (response.code) {
                in 200..299 -> parseWakeWordAssistantResponse(response.body)
                401 -> WakeWordBackgroundAnswer(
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

    private fun ensureFreshSession(
        configuration: WakeWordBackgroundConfiguration
    ): WakeWordBackgroundConfiguration {
        if (!wakeWordSessionNeedsRefresh(configuration.expiresAtEpochSeconds)) {
            return configuration
        }
        return refreshSession(configuration)
    }

    private fun refreshSession(
        configuration: WakeWordBackgroundConfiguration
    ): WakeWordBackgroundConfiguration {
        val response = postJson(
            url = "${configuration.supabaseUrl.trimEnd(*charArrayOf())}/auth/v1/token?grant_type=refresh_token",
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
        val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
            ?: configuration.refreshToken
        val expiresAt = json.optLong("expires_at").takeIf { it > 0L }
            ?: (json.optLong("expires_in", 3_600L) + Instant.now().epochSecond)
        val refreshed = configuration.copy(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = expiresAt
        )
        store.save(refreshed)
        return refreshed
    }

    private fun requestAssistant(
        configuration: WakeWordBackgroundConfiguration,
        command: String
    ): WakeWordHttpResponse {
        val context = JSONObject(
            contextRefresher.refresh(
                contextJson = configuration.vehicleContextJson,
                ownerId = configuration.ownerId,
                vehicleFingerprint = configuration.vehicleFingerprint
            )
        )
        refreshCurrentLocationForCommand(context, command)
        return postJson(
            url = "${configuration.apiBaseUrl.trimEnd(*charArrayOf())}/api/assistant",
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

    private fun refreshCurrentLocationForCommand(context: JSONObject, command: String) {
        if (!wakeWordCommandNeedsCurrentLocation(command)) {
            return
        }
        when (
            val capture = locationResolver.capture(
                timeoutMs = CURRENT_LOCATION_TIMEOUT_MS,
                maximumLocationAgeMs = CURRENT_LOCATION_MAXIMUM_AGE_MS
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
            connection.disconnect()
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val CURRENT_LOCATION_TIMEOUT_MS = 12_000L
        private const val CURRENT_LOCATION_MAXIMUM_AGE_MS = 15_000L
    }
}
