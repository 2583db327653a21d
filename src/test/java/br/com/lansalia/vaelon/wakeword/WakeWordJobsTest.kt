/*
 * Drives VaelonWakeWord and its WakeWordService through scripted steps. Helpers build JSON lines
 * for bridge calls, recognizer results, permission grants and the tokens the scripted API accepts,
 * then filter the output for spoken lines, command events, API requests and replies. In the
 * foreground the wake word with a command is acknowledged and the rest is forwarded as a command
 * event, while the wake word alone opens a listening window. In the background the question goes
 * to the assistant API instead, and the stored session is refreshed when rejected or near expiry,
 * or ended when neither token is known.
 */
package br.com.lansalia.vaelon.wakeword

import android.Manifest
import br.com.lansalia.vaelon.ScriptedTest
import br.com.lansalia.vaelon.stubs.Elm327Adapter
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** VaelonWakeWord and WakeWordService as the start runs them: what the recognizer hears, spoken replies, events. */
class WakeWordJobsTest : ScriptedTest() {
    /**
     * Elm327Adapter keeps its link in a singleton and runs a thread, so without this the adapter
     * paired in one test would still answer in the next.
     */
    @After
    fun unpair() = Elm327Adapter.reset()

    private fun call(method: String, options: JSONObject = JSONObject()) =
        JSONObject().put("call", "VaelonWakeWord.$method").put("options", options).toString()

    /**
     * With partial = true the phrases arrive as the partial results of a recognizer timeout; with
     * no phrases at all it stands for silence.
     */
    private fun hear(vararg said: String, partial: Boolean = false) =
        JSONObject().put("hear", JSONArray(said)).put("partial", partial).toString()

    private fun grant(vararg permissions: String) = JSONObject().put("grant", JSONArray(permissions)).toString()

    /**
     * Sets which tokens the scripted API accepts and their expiry; with 1L as expiry access-1 is
     * no longer accepted, so the next assistant request gets 401 and a refresh follows.
     */
    private fun api(accessToken: String, refreshToken: String, expiresAt: Long) = JSONObject()
        .put("api", JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken).put("expiresAt", expiresAt))
        .toString()

    /**
     * The default expiry is late enough that no refresh precedes a question, as the first
     * background test shows; the context holds one empty object per telemetry metric.
     */
    private fun configure(expiresAt: Long = 4_102_444_800L) = call(
        "configureBackground",
        JSONObject().put("apiBaseUrl", "https://api.vaelon.example").put("supabaseUrl", "https://auth.vaelon.example")
            .put("supabasePublishableKey", "pk-1").put("accessToken", "access-1").put("refreshToken", "refresh-1")
            .put("expiresAt", expiresAt).put("ownerId", "owner-1").put("vehicleFingerprint", "fp-1")
            .put("context", JSONObject().put("telemetry", JSONObject().apply { METRICS.forEach { put(it, JSONObject()) } }))
    )

    /**
     * Both permissions are granted before start, so start runs without stopping to ask for them.
     */
    private fun started() = run(grant(MICROPHONE, NOTIFICATIONS), call("start"))

    private fun requested() = shadowOf(session.activity).lastRequestedPermission.requestedPermissions.toList()

    private fun spoken(output: List<JSONObject>) = output.filter { it.has("speak") }.map { it.getString("speak") }

    private fun commands(output: List<JSONObject>) = output.filter { it.optString("event") == "VaelonWakeWord.command" }
        .map { it.getJSONObject("data") }

    private fun requests(output: List<JSONObject>) = output.filter { it.has("api") }.map { it.getString("api") }

    private fun data(output: List<JSONObject>, method: String) = reply(output, "VaelonWakeWord.$method").getJSONObject("data")

    private fun error(output: List<JSONObject>, method: String) =
        reply(output, "VaelonWakeWord.$method").getJSONObject("error").getString("message")

    /** Hears [said] in the background and lets the app run until the answer after the acknowledgement is spoken. */
    private fun answer(said: String): List<JSONObject> {
        val output = run(hear(said)).toMutableList()
        // Waits in 200 ms steps, at most 50 times, until a second line is spoken: the first is the
        // acknowledgement, the second the answer.
        repeat(50) { if (spoken(output).size < 2) output += run("""{"wait":200}""") }
        return output
    }

    @Test
    fun foregroundCommandsReachTheWebLayer() {
        started()
        // Wake word and command in one phrase: only the text after "Cortana, " reaches the app as
        // the command transcript.
        val direct = run(hear("Cortana, como está o carro?"))
        assertEquals(listOf("Certo. Um momento."), spoken(direct))
        val command = commands(direct).single()
        assertEquals("como está o carro?", command.getString("transcript"))
        assertTrue(command.getString("id").isNotBlank() && command.getString("recognizedAt").isNotBlank())

        // The wake word alone opens a window, and the next phrase is taken as the command without
        // repeating the wake word.
        val window = run(hear("Cortana"), hear("qual a temperatura do motor?"))
        assertEquals(listOf("Estou ouvindo. Pode falar.", "Certo. Um momento."), spoken(window))
        assertEquals(listOf("qual a temperatura do motor?"), commands(window).map { it.getString("transcript") })
    }

    @Test
    fun recognizerTimeoutsAndOtherSpeech() {
        started()
        // Silence, and speech without the wake word, neither answer nor reach the app; listening goes on.
        val ignored = run(hear(partial = true), hear("que horas são?"))
        assertTrue(spoken(ignored).isEmpty() && commands(ignored).isEmpty())
        // A timeout whose partial results hold the wake word (and a command) still counts.
        val partial = run(hear("Cortana, abre o mapa", partial = true), hear("Cortana", partial = true), hear("toca música", partial = true))
        assertEquals(listOf("Certo. Um momento.", "Estou ouvindo. Pode falar.", "Certo. Um momento."), spoken(partial))
        assertEquals(listOf("abre o mapa", "toca música"), commands(partial).map { it.getString("transcript") })
    }

    @Test
    fun startAsksMicrophoneThenNotificationsAndStopEndsTheService() {
        // Without grants, start asks for one permission at a time: the microphone first, and
        // notifications only once the microphone is granted; the active reply comes after the
        // second grant.
        run(call("start"))
        assertEquals(listOf(MICROPHONE), requested())
        run(grant(MICROPHONE))
        assertEquals(listOf(NOTIFICATIONS), requested())
        val output = run(grant(NOTIFICATIONS))
        assertTrue(data(output, "start").getBoolean("active"))
        assertTrue(output.any { it.optString("service") == "WakeWordService" })
        // Status is read after configure, so backgroundReady is true alongside available, active
        // and listening.
        val status = data(run(configure(), call("status")), "status")
        assertEquals("true true true true false", listOf("available", "active", "listening", "backgroundReady", "batteryOptimizationIgnored").joinToString(" ") { status.getBoolean(it).toString() })
        assertEquals("Cortana, você está acordada?", status.getString("phrase"))

        // Stopping also clears the background session, since backgroundSession reports it
        // unavailable afterwards.
        val stopped = run(call("stop"), call("status"), call("backgroundSession"))
        assertTrue(stopped.any { it.optString("service") == "WakeWordService" && it.optBoolean("stopped") })
        assertFalse(data(stopped, "status").getBoolean("active"))
        assertFalse(data(stopped, "backgroundSession").getBoolean("available"))
    }

    @Test
    fun speakAndOpenBackgroundSettings() {
        started()
        // The leading space is trimmed and the text cut to 900 characters: of 1,001 characters
        // sent, 900 "a"s are spoken.
        val output = run(call("speak", JSONObject().put("text", " " + "a".repeat(1_000))))
        assertTrue(reply(output, "VaelonWakeWord.speak").getBoolean("success"))
        assertEquals(listOf("a".repeat(900)), spoken(output))
        val settings = run(call("openBackgroundSettings")).single { it.has("activity") }.getJSONObject("activity")
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getString("action"))
        assertEquals("package:br.com.lansalia.vaelon", settings.getString("data"))
    }

    @Test
    fun startAndSpeakRejections() {
        // The speech script reports recognition as unavailable, so start fails and status agrees;
        // the next line restores it for the remaining cases.
        val unavailable = run("""{"speech":{"available":false}}""", call("start"), call("status"))
        assertEquals("O reconhecimento de voz do Android não está disponível neste aparelho.", error(unavailable, "start"))
        assertFalse(data(unavailable, "status").getBoolean("available"))
        run("""{"speech":{"available":true}}""")
        // Before any successful start, speak is refused.
        assertEquals("A palavra de ativação não está ativa.", error(run(call("speak", JSONObject().put("text", "Olá"))), "speak"))
        assertEquals(
            "Autorize o microfone para usar a palavra de ativação Cortana.",
            error(run(call("start"), """{"deny":["$MICROPHONE"]}"""), "start")
        )
        assertEquals(
            "Autorize notificações para manter e encerrar a escuta do VÆLON.",
            error(run(call("start"), grant(MICROPHONE), """{"deny":["$NOTIFICATIONS"]}"""), "start")
        )
        // Whitespace-only text is refused even once listening is active.
        assertEquals("Resposta de voz vazia.", error(run(grant(NOTIFICATIONS), call("start"), call("speak", JSONObject().put("text", "  "))), "speak"))
    }

    @Test
    fun backgroundQuestionIsAnsweredWithTheVehicleValues() {
        run(
            """{"adapter":{"address":"$ADDRESS","name":"OBDII","transport":"classic","vin":"9BWZZZ377VT004251","speed":42,"rpm":1726,"coolant":96,"voltage":12.6,"fuel":55,"dtcs":[],"mil":false}}""",
            """{"call":"VaelonObd.connect","options":{"address":"$ADDRESS","installationId":"i-1","browserDeviceKey":"k-1","transport":"classic"}}"""
        )
        started()
        // Grants location, makes the API accept access-1, stores that session and sends the app to
        // the background, so the question goes to the API instead of reaching the web layer.
        run(grant(Manifest.permission.ACCESS_FINE_LOCATION), api("access-1", "refresh-1", 4_102_444_800L), configure(), """{"app":"background"}""")
        val output = answer("Cortana, como está o carro?")
        assertEquals(listOf("POST /api/assistant 200"), requests(output))
        assertTrue(output.any { it.optString("event") == "VaelonWakeWord.backgroundResult" })
        assertTrue(commands(output).isEmpty())
        val said = spoken(output).last()
        // The adapter's speed, rpm, coolant and voltage appear in the answer, 12.6 written with a
        // decimal comma as "12,6".
        listOf("42 quilômetros por hora", "1726 rotações por minuto", "96 graus Celsius", "12,6 volts").forEach { assertTrue(said, it in said) }

        run("""{"location":{"latitude":-23.5,"longitude":-46.5,"accuracy":8}}""")
        // Once a location fix is scripted, the answer carries its latitude.
        assertTrue(spoken(answer("Cortana, vai chover no caminho?")).last().contains("localização -23"))
    }

    @Test
    fun backgroundSessionsAreRefreshedOrEnded() {
        started()
        run("""{"app":"background"}""")
        // With no configured background session, the spoken answer asks the user to open the app.
        assertEquals("Abra o VÆLON para preparar os comandos de voz em segundo plano.", spoken(answer("Cortana, como está o carro?")).last())

        // The stand-in no longer accepts access-1: one refresh, then the question is answered.
        run("""{"app":"foreground"}""", api("access-1", "refresh-1", 1L), configure(), """{"app":"background"}""")
        val refreshed = answer("Cortana, como está o carro?")
        assertEquals(
            listOf("POST /api/assistant 401", "POST /auth/v1/token?grant_type=refresh_token 200", "POST /api/assistant 200"),
            requests(refreshed)
        )
        assertTrue(spoken(refreshed).last().startsWith("Sobre"))
        // The refreshed access token was stored, so the session no longer holds access-1.
        assertNotEquals("access-1", data(run(call("backgroundSession")), "backgroundSession").getString("accessToken"))

        // A session about to expire is refreshed before the question.
        run(api("access-1", "refresh-1", 4_102_444_800L), configure(Instant.now().epochSecond + 30))
        assertEquals(listOf("POST /auth/v1/token?grant_type=refresh_token 200", "POST /api/assistant 200"), requests(answer("Cortana, e o motor?")))

        // Neither the access token nor the refresh token is known any more.
        run(api("other-access", "other-refresh", 1L))
        val ended = answer("Cortana, como está o carro?")
        assertEquals("Sua sessão expirou. Abra o VÆLON e entre novamente.", spoken(ended).last())
        assertEquals("POST /auth/v1/token?grant_type=refresh_token 400", requests(ended).last())
    }

    private companion object {
        const val MICROPHONE = Manifest.permission.RECORD_AUDIO
        const val NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS
        const val ADDRESS = "00:1D:A5:68:98:8B"
        val METRICS = listOf(
            "speed", "rpm", "coolantTemperature", "engineLoad", "throttlePosition", "intakePressure", "batteryVoltage", "fuelLevel"
        )
    }
}
