// Stand-in for the VÆLON API (POST /api/assistant) and its sign-in service (Supabase's
// POST /auth/v1/token?grant_type=refresh_token), used by the start command and the tests. Served
// over HTTPS by HttpsStubHost at API_BASE_URL and SUPABASE_URL (127.0.0.2:443); it answers from
// the question and the vehicle context it receives and knows only the sessions it issued or was
// seeded with.
package br.com.lansalia.vaelon.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object VaelonApiStub {
    const val API_BASE_URL = "https://api.vaelon.example"
    const val SUPABASE_URL = "https://auth.vaelon.example"
    private const val SESSION_SECONDS = 3_600L

    /** Access token to its expiry (epoch seconds). */
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val log = CopyOnWriteArrayList<String>()

    /** One "METHOD /path?query status" line per request received since the last seed, oldest first. */
    val requests: List<String> get() = log.toList()

    /**
     * Serves the stand-in (started once per JVM) knowing only the session in [json]:
     * {"accessToken", "refreshToken", "expiresAt" (epoch seconds)}. Clears the request log.
     */
    fun seed(json: String) {
        val session = JSONObject(json)
        accessTokens.clear()
        refreshTokens.clear()
        log.clear()
        accessTokens[session.getString("accessToken")] = session.getLong("expiresAt")
        refreshTokens += session.getString("refreshToken")
        HttpsStubHost.serve(
            HttpsStubHost.API_ADDRESS,
            mapOf(
                "/api/assistant" to HttpHandler { assistant(it) },
                "/auth/v1/token" to HttpHandler { token(it) }
            )
        )
    }

    private fun assistant(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val accessToken = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = accessToken?.let { accessTokens[it] }
        if (expiresAt == null || expiresAt <= Instant.now().epochSecond) {
            return reply(exchange, 401, JSONObject().put("error", "Sessão inválida ou expirada."))
        }
        val request = JSONObject(body)
        reply(exchange, 200, JSONObject().put("answer", answer(request.getString("question"), request.getJSONObject("context"))))
    }

    /** States each telemetry value the context carries, and the vehicle location when present. */
    private fun answer(question: String, context: JSONObject): String {
        val telemetry = context.optJSONObject("telemetry") ?: JSONObject()
        val values = telemetry.keys().asSequence().mapNotNull { field ->
            val metric = telemetry.optJSONObject(field)
            val value = metric?.opt("value") as? Number ?: return@mapNotNull null
            "$field ${decimal(value.toDouble())} ${metric.optString("unit")}".trim()
        }.toList()
        val location = context.optJSONObject("vehicleLocation")
        return buildString {
            append("Sobre \"${question.trim()}\": ")
            append(if (values.isEmpty()) "não recebi leituras do veículo" else "o veículo informa ${values.joinToString(", ")}")
            if (location != null) {
                append("; localização ${location.opt("latitude")}, ${location.opt("longitude")}")
            }
            append(".")
        }
    }

    private fun decimal(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.forLanguageTag("pt-BR"), "%.1f", value)

    private fun token(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestHeaders.getFirst("apikey").isNullOrBlank()) {
            return reply(exchange, 401, JSONObject().put("message", "No API key found in request"))
        }
        val refreshToken = runCatching { JSONObject(body).getString("refresh_token") }.getOrNull()
        if (exchange.requestURI.query != "grant_type=refresh_token" || refreshToken == null || !refreshTokens.remove(refreshToken)) {
            return reply(
                exchange,
                400,
                JSONObject()
                    .put("error", "invalid_grant")
                    .put("error_description", "Invalid Refresh Token: Refresh Token Not Found")
            )
        }
        val expiresAt = Instant.now().epochSecond + SESSION_SECONDS
        val newAccessToken = "access-${UUID.randomUUID()}"
        val newRefreshToken = "refresh-${UUID.randomUUID()}"
        accessTokens[newAccessToken] = expiresAt
        refreshTokens += newRefreshToken
        reply(
            exchange,
            200,
            JSONObject()
                .put("access_token", newAccessToken)
                .put("token_type", "bearer")
                .put("expires_in", SESSION_SECONDS)
                .put("expires_at", expiresAt)
                .put("refresh_token", newRefreshToken)
        )
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        log += "${exchange.requestMethod} ${exchange.requestURI} $status"
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
