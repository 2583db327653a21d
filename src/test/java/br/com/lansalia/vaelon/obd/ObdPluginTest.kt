/*
 * Drives the VaelonObd plugin with scripted bridge calls and checks the JSON replies and events it
 * emits. Each test passes run a sequence of JSON lines: an adapter line that sets what the adapter
 * reports, then calls built by the companion helpers. Each call's reply is then read back out of
 * the output list. Within one test, later run calls see the pairing, profile and stored rows left
 * by earlier ones, which is how reconnect and clearLocalData are exercised. The last test checks
 * ElmProtocol's VIN parsing directly.
 */
package br.com.lansalia.vaelon.obd

import br.com.lansalia.vaelon.ScriptedTest
import br.com.lansalia.vaelon.car.CarDiagnosticsParser
import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonObd through the bridge, with VaelonObdService and the ELM327 stand-in behind it. */
class ObdPluginTest : ScriptedTest() {
    /**
     * Returns the data object from the reply to VaelonObd.<method>; only meaningful for calls
     * expected to resolve.
     */
    private fun data(output: List<JSONObject>, method: String) = reply(output, "VaelonObd.$method").getJSONObject("data")

    /**
     * Returns the rejection message from the reply's error object, for calls expected to fail.
     */
    private fun error(output: List<JSONObject>, method: String) =
        reply(output, "VaelonObd.$method").getJSONObject("error").getString("message")

    /**
     * Turns a JSON array of strings into a Kotlin list so containsAll and in can be used on it.
     */
    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)

    @Test
    fun connectReadsAndDrainsOverClassic() {
        // The adapter line must come before inspect and connect. The reads need the profile that
        // connect validates: the failures test shows readDiagnostics rejecting without one.
        val output = run(
            adapter("classic"), call("inspect", """{"address":"$ADDRESS","transport":"classic"}"""), connect("classic"),
            call("status"), call("connectedSession"), call("readPid", """{"command":"010D"}"""), call("readDiagnostics"),
            call("drainReadings", """{"afterId":0,"limit":500}"""),
        )
        assertEquals("classic", data(output, "inspect").getString("bluetoothTransport"))
        // Only asks that at least one VaelonObd.progress event appear anywhere in this run's
        // output.
        assertTrue(output.any { it.optString("event") == "VaelonObd.progress" })
        val connected = data(output, "connect")
        // The VIN must equal the vin given in the adapter line.
        assertEquals("9BWZZZ377VT004251", connected.getString("vin"))
        val profile = connected.getJSONObject("profile")
        assertEquals("ELM327 v1.5", profile.getString("adapterIdentity"))
        val pids = strings(profile.getJSONArray("supportedMode01Pids"))
        // The list follows what the ECU announces, so the listed PIDs are present and 0104 is not;
        // the failures test relies on 0104 being absent.
        assertTrue(pids.containsAll(listOf("010C", "010D", "0105", "012F", "0142")) && "0104" !in pids)
        val status = data(output, "status")
        // A fresh connect turns autoReconnect on and records the device for later reconnects.
        assertTrue(status.getBoolean("connected") && status.getBoolean("canReconnect") && status.getBoolean("autoReconnect"))
        assertEquals(ADDRESS, status.getString("lastDeviceAddress"))
        // connectedSession must hand back the same profile connect produced, compared by
        // vehicleFingerprint.
        assertEquals(profile.getString("vehicleFingerprint"),
            data(output, "connectedSession").getJSONObject("profile").getString("vehicleFingerprint"))
        val speed = data(output, "readPid")
        // Worked example: 41 answers mode 01, 0D is the speed PID, and 0x2A is 42, the adapter
        // line's speed.
        assertEquals("410D2A", speed.getString("raw"))
        // The reply goes through its JSON text into a JSObject so
        // CarDiagnosticsParser.fromServiceResult can read it. The code list and MIL flag must
        // match the adapter line's dtcs and mil.
        val diagnostics = CarDiagnosticsParser.fromServiceResult(JSObject(data(output, "readDiagnostics").toString()))
        assertEquals(listOf("P0133"), diagnostics.storedCodes)
        assertEquals(true, diagnostics.milOn)
        val stored = data(output, "drainReadings").getJSONArray("readings")
        val rows = (0 until stored.length()).map(stored::getJSONObject)
        // Every read is persisted: the readPid row shows up in the drain under its rowId with
        // command 010D. So does the mode 03 stored-trouble-code request made by readDiagnostics.
        assertTrue(rows.any { it.getLong("rowId") == speed.getLong("rowId") && it.getString("command") == "010D" })
        assertTrue(rows.any { it.getString("command") == "03" })
    }

    @Test
    fun capturesAndDrainsLocations() {
        // The grant line and the location line run before captureLocation, so the capture has both
        // permission and a fix to record.
        val output = run(
            call("requestPermissions", """{"permissions":["location"]}"""),
            """{"grant":["android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"]}""",
            """{"location":{"latitude":-23.55,"longitude":-46.63,"accuracy":8}}""",
            call("captureLocation", """{"ownerId":"owner-1","vehicleFingerprint":"fp-1"}"""),
            call("drainLocations", """{"afterId":0,"ownerId":"owner-1","vehicleFingerprint":"fp-1","limit":10}"""),
        )
        assertEquals("granted", data(output, "requestPermissions").getString("location"))
        val captured = data(output, "captureLocation")
        assertEquals(-23.55, captured.getDouble("latitude"), 1e-9)
        // The fix's accuracy of 8 is returned under accuracyMeters.
        assertEquals(8.0, captured.getDouble("accuracyMeters"), 1e-9)
        val drained = data(output, "drainLocations")
        assertEquals(captured.getLong("rowId"), drained.getJSONArray("locations").getJSONObject(0).getLong("rowId"))
        // Same fingerprint but a different owner drains nothing, so rows are filtered by ownerId
        // as well as vehicleFingerprint.
        val other = run(call("drainLocations", """{"afterId":0,"ownerId":"owner-2","vehicleFingerprint":"fp-1"}"""))
        assertEquals(0, data(other, "drainLocations").getJSONArray("locations").length())
    }

    @Test
    fun disconnectsReconnectsAndClearsOverBle() {
        // forgetAutoReconnect turns auto-reconnect off but keeps the paired device, hence
        // canReconnect stays true below.
        val connected = run(adapter("ble"), connect("ble"), call("disconnect", """{"forgetAutoReconnect":true}"""), call("status"))
        assertEquals("ble", data(connected, "connect").getJSONObject("profile").getString("bluetoothTransport"))
        val disconnected = data(connected, "status")
        assertFalse(disconnected.getBoolean("connected") || disconnected.getBoolean("autoReconnect"))
        assertTrue(disconnected.getBoolean("canReconnect"))

        // Runs on the state left by the previous run and must reach the same vehicle, checked by
        // fingerprint.
        val reconnected = run(call("reconnect"), call("status"))
        assertEquals(data(connected, "connect").getJSONObject("profile").getString("vehicleFingerprint"),
            data(reconnected, "reconnect").getJSONObject("profile").getString("vehicleFingerprint"))
        assertTrue(data(reconnected, "status").getBoolean("connected"))

        // clearLocalData drops the pairing, the profile and the stored readings, so there is
        // nothing to reconnect to or drain afterwards.
        val cleared = run(call("clearLocalData"), call("status"), call("drainReadings"))
        val status = data(cleared, "status")
        assertFalse(status.getBoolean("connected") || status.getBoolean("canReconnect"))
        assertTrue(status.isNull("profile") && status.isNull("lastDeviceAddress"))
        assertEquals(0, data(cleared, "drainReadings").getJSONArray("readings").length())
    }

    @Test
    fun failuresRejectWithTheirReason() {
        // No adapter line and no prior connect, so each call rejects on a missing precondition
        // with its own message.
        val unpaired = run(
            call("reconnect"), call("readDiagnostics"),
            call("captureLocation", """{"ownerId":"owner-1","vehicleFingerprint":"fp-1"}"""),
            call("connect", """{"installationId":"i","browserDeviceKey":"k"}"""),
        )
        assertEquals("Nenhum adaptador foi pareado neste aparelho.", error(unpaired, "reconnect"))
        assertEquals("Perfil OBD ainda não validado.", error(unpaired, "readDiagnostics"))
        assertEquals("Autorize a localização para registrar onde o veículo está.", error(unpaired, "captureLocation"))
        // connect rejects when address is missing, even with the other options present.
        assertEquals("Parâmetro address ausente.", error(unpaired, "connect"))

        // 0104 is not among the announced PIDs (see the first test), so readPid rejects it.
        val unannounced = run(adapter("classic"), connect("classic"), call("readPid", """{"command":"0104"}"""))
        assertEquals("A ECU não anunciou suporte para 0104.", error(unannounced, "readPid"))
    }

    @Test
    fun vinArrivesWholeFromMultiFrameReply() {
        // The reply carries the echoed command, another line, the numbered frames 0:, 1: and 2:
        // with the VIN spread across them, and the > prompt, all separated by carriage returns.
        val reply = "0902\r014\r0: 49 02 01 39 42 57\r1: 5A 5A 5A 33 37 37 56\r2: 54 30 30 34 32 35 31\r\r>"
        // parse yields the payload lines for the 0902 request, and parseVin must join them into
        // the full 17-character VIN.
        assertEquals("9BWZZZ377VT004251", ElmProtocol.parseVin(ElmProtocol.parse("0902", reply).payloadLines))
    }

    companion object {
        const val ADDRESS = "00:1D:A5:68:98:8B"

        /**
         * The options text is inlined unescaped, so it must already be valid JSON.
         */
        fun call(method: String, options: String = "{}") = """{"call":"VaelonObd.$method","options":$options}"""

        /**
         * Sets the adapter's address, name and transport, plus the VIN, live values, stored
         * trouble codes and MIL state it reports.
         */
        fun adapter(transport: String) = """{"adapter":{"address":"$ADDRESS","name":"OBDII","transport":"$transport",
            "vin":"9BWZZZ377VT004251","speed":42,"rpm":1726,"coolant":96,"voltage":12.6,"fuel":55,"dtcs":["P0133"],"mil":true}}"""

        /**
         * Supplies every option connect needs; the failures test shows the rejection when address
         * is left out.
         */
        fun connect(transport: String) = call(
            "connect", """{"address":"$ADDRESS","installationId":"inst-1","browserDeviceKey":"key-1","transport":"$transport"}"""
        )
    }
}
