/*
 * Exercises the background-session half of VaelonWakeWord through the scripted bridge: each helper
 * wraps a method name and options into a call script, runs it and unwraps that call's reply. One
 * test stores a full configuration, reads the tokens back from backgroundSession and then clears
 * them. The other shows that a configuration refused for a missing ownerId, a non-HTTPS address or
 * a fractional expiry also leaves no earlier session available.
 */
package br.com.lansalia.vaelon.wakeword

import br.com.lansalia.vaelon.ScriptedTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonWakeWord's background session through the bridge (the manifest is not debuggable). */
class BackgroundConfigurationTest : ScriptedTest() {
    private fun call(method: String, options: JSONObject = JSONObject()) = JSONObject()
        .put("call", "VaelonWakeWord.$method").put("options", options).toString()

    private fun configuration() = JSONObject()
        .put("apiBaseUrl", "https://api.vaelon.test").put("supabaseUrl", "https://auth.vaelon.test")
        .put("supabasePublishableKey", "pk-1").put("accessToken", "access-1").put("refreshToken", "refresh-1")
        .put("expiresAt", 1_767_225_600L).put("ownerId", "owner-1").put("vehicleFingerprint", "fp-1")
        .put("context", JSONObject().put("vehicleName", "Onix"))

    private fun configure(options: JSONObject) = reply(run(call("configureBackground", options)), "VaelonWakeWord.configureBackground")

    private fun session(): JSONObject = reply(run(call("backgroundSession")), "VaelonWakeWord.backgroundSession").getJSONObject("data")

    @Test
    fun configureReadClear() {
        assertTrue(configure(configuration()).getJSONObject("data").getBoolean("backgroundReady"))
        val session = session()
        assertTrue(session.getBoolean("available"))
        assertEquals("access-1", session.getString("accessToken"))
        assertEquals("refresh-1", session.getString("refreshToken"))
        // expiresAt goes in and comes back as a whole Long; the rejection test shows that a
        // fractional value such as 1_767_225_600.5 is refused.
        assertEquals(1_767_225_600L, session.getLong("expiresAt"))
        run(call("clearBackground"))
        assertFalse(session().getBoolean("available"))
    }

    @Test
    fun rejectedConfigurationClearsTheStoredOne() {
        // Every case first stores a valid configuration, so the unavailable session checked
        // afterwards proves that the rejected call wiped it, not merely that nothing was ever
        // stored.
        mapOf(
            configuration().apply { remove("ownerId") } to "Configuração ownerId ausente.",
            configuration().put("supabaseUrl", "http://auth.vaelon.test") to "A voz em segundo plano exige um endereço HTTPS válido.",
            configuration().put("expiresAt", 1_767_225_600.5) to "Validade da sessão inválida.",
        ).forEach { (options, message) ->
            configure(configuration())
            assertEquals(message, configure(options).getJSONObject("error").getString("message"))
            assertFalse(session().getBoolean("available"))
        }
    }
}
