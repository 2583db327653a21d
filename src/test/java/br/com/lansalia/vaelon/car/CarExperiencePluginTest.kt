/*
 * Drives the VaelonCarExperience plugin by building {"call":…,"options":…} script lines and
 * reading replies back with ScriptedTest.reply. One test syncs a snapshot, checks that status
 * reports it, clears it and then checks that status is unavailable. The other stores a valid
 * snapshot first, then sends three syncs that must be rejected, and checks that each leaves the
 * stored syncedAt unchanged.
 */
package br.com.lansalia.vaelon.car

import br.com.lansalia.vaelon.ScriptedTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonCarExperience through the bridge: the encrypted snapshot that feeds the car screens. */
class CarExperiencePluginTest : ScriptedTest() {
    /**
     * The reply carries the same "call" value, which is what reply() matches on.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = JSONObject()
        .put("call", "VaelonCarExperience.$method").put("options", options).toString()

    /**
     * The defaults give a snapshot the plugin accepts: schema version 1 and a signed-in account
     * with setup complete.
     */
    private fun snapshot(version: Int = 1, syncedAt: String = SYNCED_AT) =
        JSONObject().put("schemaVersion", version).put("syncedAt", syncedAt)
            .put("account", JSONObject().put("authenticated", true).put("setupComplete", true))

    /**
     * Runs a fresh status call each time, so every use reads the plugin's current state rather
     * than an earlier reply.
     */
    private fun status(): JSONObject = reply(run(call("status")), "VaelonCarExperience.status").getJSONObject("data")

    @Test
    fun syncStatusClear() {
        val synced = reply(run(call("sync", JSONObject().put("snapshot", snapshot()))), "VaelonCarExperience.sync")
        assertEquals(1, synced.getJSONObject("data").getInt("schemaVersion"))
        assertEquals(SYNCED_AT, synced.getJSONObject("data").getString("syncedAt"))
        assertTrue(status().getBoolean("available"))
        assertEquals(SYNCED_AT, status().getString("syncedAt"))
        run(call("clear"))
        val cleared = status()
        assertFalse(cleared.getBoolean("available"))
        // After clear, syncedAt must be present as JSON null, not missing, so has() and isNull()
        // must both hold.
        assertTrue(cleared.has("syncedAt") && cleared.isNull("syncedAt"))
    }

    @Test
    fun rejectedSnapshotsLeaveTheStoredOne() {
        run(call("sync", JSONObject().put("snapshot", snapshot())))
        // The three cases are no snapshot, schema version 2, and a padding of 256 * 1024 = 262,144
        // characters. Each rejected snapshot has a later syncedAt, so a wrongly accepted one would
        // change the status checked below.
        mapOf(
            JSONObject() to "Snapshot do Android Auto ausente.",
            JSONObject().put("snapshot", snapshot(version = 2, syncedAt = "2025-06-01T00:00:00Z")) to
                "Versão do snapshot automotivo incompatível.",
            JSONObject().put("snapshot", snapshot(syncedAt = "2025-06-01T00:00:00Z").put("pad", "x".repeat(256 * 1024))) to
                "O snapshot automotivo excedeu o limite local.",
        ).forEach { (options, message) ->
            val output = reply(run(call("sync", options)), "VaelonCarExperience.sync")
            assertEquals(message, output.getJSONObject("error").getString("message"))
            assertEquals(SYNCED_AT, status().getString("syncedAt"))
        }
    }

    private companion object {
        const val SYNCED_AT = "2025-05-01T10:00:00Z"
    }
}
