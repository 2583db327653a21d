/*
 * Checks VaelonObdService behaviour that happens without direct bridge reads: the car screen
 * triggering a reconnect, background polling that stores readings, the ObdRuntimeState published
 * through CarExperienceSignals, and recovery after the adapter drops the link. Each test first
 * pairs in one run, then acts in a later run that inherits that pairing.
 */
package br.com.lansalia.vaelon.obd

import br.com.lansalia.vaelon.ScriptedTest
import br.com.lansalia.vaelon.car.CarExperienceSignals
import br.com.lansalia.vaelon.car.ObdRuntimeState
import br.com.lansalia.vaelon.obd.ObdPluginTest.Companion.adapter
import br.com.lansalia.vaelon.obd.ObdPluginTest.Companion.call
import br.com.lansalia.vaelon.obd.ObdPluginTest.Companion.connect
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonObdService on its own: the car session's reconnect, polling, the published state, recovery. */
class ObdServiceTest : ScriptedTest() {
    private fun readings(output: List<JSONObject>) = output.filter { it.optString("event") == "VaelonObd.reading" }

    @Test
    fun carSessionReconnectsThenPollsInTheBackground() {
        // Sign in, pair and connect, then disconnect and move the app to the background, so
        // readings that follow come from the service's own polling.
        run(SIGNED_IN, adapter("classic"), connect("classic"), call("disconnect"), """{"app":"background"}""")
        // Opening the car screen and waiting lets the service reconnect; the clicks then walk to
        // the Conexão screen whose message is checked.
        val output = run(
            """{"car":"open"}""", """{"wait":1000}""", """{"car":"click","title":"Mais"}""",
            """{"car":"click","title":"Conexão"}""", call("drainReadings"),
        )
        assertTrue(output.any { it.optString("action") == "br.com.lansalia.vaelon.obd.RECONNECT" })
        assertEquals(ObdRuntimeState(true, "connected", "OBDII", null), CarExperienceSignals.currentObdState())
        assertTrue(template(output).getString("message").startsWith("OBDII · conectado."))
        assertTrue(readings(output).any { it.getJSONObject("data").getString("command") == "010D" })
        // The readings announced before the drain are stored as background polls.
        val drain = reply(output, "VaelonObd.drainReadings")
        // Only reading events before the drain reply are collected, since rows announced later
        // cannot be in that drain.
        val ids = readings(output.take(output.indexOf(drain))).map { it.getJSONObject("data").getLong("rowId") }.toSet()
        val stored = drain.getJSONObject("data").getJSONArray("readings")
        val polled = (0 until stored.length()).map(stored::getJSONObject).filter { it.getLong("rowId") in ids }
        // Every announced row must be in the drain, tagged native-poll and background.
        assertEquals(ids.size, polled.size)
        assertTrue(polled.all { it.getString("source") == "native-poll" && it.getBoolean("background") })
    }

    @Test
    fun lostLinkRecoversThroughAutoReconnect() {
        run(adapter("classic"), connect("classic"))
        // A thread-safe list holds the phases the listener collects while run executes.
        val phases = CopyOnWriteArrayList<String>()
        // Records the phase of each published state; the trailing Unit gives the lambda the
        // listener's return type.
        val listener = { CarExperienceSignals.currentObdState()?.let { phases += it.phase }; Unit }
        CarExperienceSignals.addListener(listener)
        // finally removes the listener even if run throws, so it stops collecting phases after
        // this test.
        val output = try {
            // The drop line cuts the link, and the 1500 ms wait gives auto-reconnect time to
            // finish before status is asked.
            run("""{"adapter":{"drop":true}}""", """{"wait":1500}""", call("status"))
        } finally {
            CarExperienceSignals.removeListener(listener)
        }
        val lost = output.indexOfFirst { it.optString("event") == "VaelonObd.disconnected" }
        assertEquals("Bluetooth desconectado do adaptador OBD-II.", output[lost].getJSONObject("data").getString("message"))
        // distinct collapses repeats: the published phases must be recovering then connected, and
        // nothing else.
        assertEquals(listOf("recovering", "connected"), phases.distinct())
        // Polling must resume after the drop, so readings follow the disconnected event.
        assertTrue(readings(output.drop(lost)).isNotEmpty())
        assertTrue(reply(output, "VaelonObd.status").getJSONObject("data").getBoolean("connected"))
    }

    private companion object {
        /**
         * A sync snapshot marking the account authenticated and set up, sent first so the car
         * session starts signed in.
         */
        const val SIGNED_IN = """{"call":"VaelonCarExperience.sync","options":{"snapshot":{"schemaVersion":1,
            "syncedAt":"2025-05-01T10:00:00Z","account":{"authenticated":true,"setupComplete":true}}}}"""
    }
}
