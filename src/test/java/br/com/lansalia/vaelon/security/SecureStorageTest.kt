/*
 * Exercises VaelonSecureStorage's set, get and remove through the bridge, with each call in its
 * own run and its reply read back. It checks a round trip, rejection of a blank key by all three
 * methods, and how a value that no longer decrypts is reported.
 */
package br.com.lansalia.vaelon.security

import br.com.lansalia.vaelon.ScriptedTest
import br.com.lansalia.vaelon.stubs.AndroidKeyStoreStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonSecureStorage through the bridge: values encrypted with the key store's AES key. */
class SecureStorageTest : ScriptedTest() {
    /**
     * Options go through JSONObject, so values are escaped properly, including non-ASCII text.
     */
    private fun call(method: String, vararg options: Pair<String, String>) = JSONObject()
        .put("call", "VaelonSecureStorage.$method").put("options", JSONObject(options.toMap())).toString()

    private fun value(method: String, vararg options: Pair<String, String>): JSONObject =
        reply(run(call(method, *options)), "VaelonSecureStorage.$method")

    @Test
    fun setGetRemove() {
        // The ç checks that non-ASCII text survives encryption and decryption unchanged.
        assertTrue(value("set", "key" to "session", "value" to "token-ç-1").getBoolean("success"))
        assertEquals("token-ç-1", value("get", "key" to "session").getJSONObject("data").getString("value"))
        assertTrue(value("remove", "key" to "session").getBoolean("success"))
        // After remove, get resolves with a null value rather than rejecting.
        assertTrue(value("get", "key" to "session").getJSONObject("data").isNull("value"))
    }

    @Test
    fun blankKeyRejectsAndUnreadableValueReadsAsNull() {
        // A key of a single space counts as blank for set, get and remove alike.
        listOf("set", "get", "remove").forEach { method ->
            val output = value(method, "key" to " ", "value" to "v")
            assertEquals("Chave segura ausente.", output.getJSONObject("error").getString("message"))
        }
        value("set", "key" to "session", "value" to "token-1")
        // The device lost its key: the stored ciphertext no longer decrypts.
        AndroidKeyStoreStub.install()
        val data = value("get", "key" to "session").getJSONObject("data")
        // The value key is present but JSON null, and get resolves rather than rejecting.
        assertTrue(data.has("value") && data.isNull("value"))
    }
}
