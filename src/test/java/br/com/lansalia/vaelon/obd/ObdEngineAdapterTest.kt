package br.com.lansalia.vaelon.obd

import br.com.lansalia.vaelon.car.CarDiagnosticsParser
import br.com.lansalia.vaelon.stubs.Elm327Adapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The engine probes and polls the ELM327 stand-in over both Bluetooth channels. */
@RunWith(RobolectricTestRunner::class)
class ObdEngineAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Elm327Adapter.reset()
    }

    @Test
    fun probesAndPollsOverClassicChannel() = probeAndPoll("classic")

    @Test
    fun probesAndPollsOverBle() = probeAndPoll("ble")

    private fun probeAndPoll(transport: String) {
        Elm327Adapter.install(context, vehicle(transport))
        val engine = VaelonObdEngine(context, ObdTelemetryDatabase(context), { _, _ -> }, {})
        try {
            val result = engine.probe(ADDRESS, "installation-1", "browser-key-1", null, false, transport)

            assertEquals("OBDII", result.getString("deviceName"))
            assertEquals("9BWZZZ377VT004251", result.getString("vin"))
            val profile = result.getJSONObject("profile")
            assertEquals(transport, profile.getString("bluetoothTransport"))
            assertEquals("ELM327 v1.5", profile.getString("adapterIdentity"))
            assertEquals("vin-hash", profile.getString("vehicleIdentitySource"))
            assertEquals(12.6, profile.getDouble("adapterVoltageV"), 0.001)
            val pids = profile.getJSONArray("supportedMode01Pids").let { array ->
                (0 until array.length()).map(array::getString)
            }
            assertTrue(pids.containsAll(listOf("0101", "0105", "010C", "010D", "012F", "0142")))
            assertFalse("0104" in pids)
            val initial = result.getJSONArray("initialResponses").let { array ->
                (0 until array.length()).map(array::getJSONObject).associateBy { it.getString("command") }
            }
            assertEquals("410D2A", initial.getValue("010D").getJSONArray("payloadLines").getString(0))

            val reading = engine.pollOne(background = false)!!
            assertEquals("010C", reading.command)
            assertEquals(1726.0, reading.metricValue!!, 0.01)
            val stored = engine.drainReadings(0, 10).getJSONArray("readings")
            assertEquals(reading.rowId, stored.getJSONObject(stored.length() - 1).getLong("rowId"))

            // A second install changes the vehicle without a new connection.
            Elm327Adapter.install(context, vehicle(transport).put("speed", 80))
            val speed = engine.pollOne(background = false)!!
            assertEquals("010D", speed.command)
            assertEquals(80.0, speed.metricValue!!, 0.01)

            val diagnostics = CarDiagnosticsParser.fromServiceResult(engine.readDiagnostics())
            assertEquals(true, diagnostics.milOn)
            assertEquals(1, diagnostics.confirmedDtcCount)
            assertEquals(listOf("P0133"), diagnostics.storedCodes)
        } finally {
            engine.close()
        }
    }

    private fun vehicle(transport: String) = JSONObject(
        """{"address":"$ADDRESS","name":"OBDII","transport":"$transport","vin":"9BWZZZ377VT004251",
           "speed":42,"rpm":1726,"coolant":96,"voltage":12.6,"fuel":55,"dtcs":["P0133"],"mil":true}"""
    )

    private companion object {
        const val ADDRESS = "00:1D:A5:68:98:8B"
    }
}
