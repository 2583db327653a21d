/*
 * Stores string values for the web layer in a private SharedPreferences file, encrypting each one
 * with an AES-GCM key kept in the Android Keystore. Every call first checks the key argument and
 * maps it to a preferences entry through storageKey. set passes the value through encrypt and get
 * passes the stored text through decrypt, and both obtain the same keystore key from secretKey,
 * which creates it on first use. A stored value that cannot be decrypted is deleted and returned
 * as null instead of failing the call.
 */
package br.com.lansalia.vaelon.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

@CapacitorPlugin(name = "VaelonSecureStorage")
class VaelonSecureStoragePlugin : Plugin() {
    /**
     * Opened on first access rather than when the plugin is constructed.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    @PluginMethod
    fun get(call: PluginCall) {
        // A missing or blank key rejects the call, and the `return call.reject(...)` form also
        // leaves the method.
        val key = call.getString("key")?.takeIf { it.isNotBlank() } ?: return call.reject("Chave segura ausente.")
        val result = JSObject()
        val stored = preferences.getString(storageKey(key), null)

        // An absent entry is not an error: the promise resolves with an explicit null value.
        if (stored == null) {
            result.put("value", JSObject.NULL)
            call.resolve(result)
            return
        }

        try {
            result.put("value", decrypt(stored))
        } catch (_: Exception) {
            preferences.edit().remove(storageKey(key)).apply()
            result.put("value", JSObject.NULL)
        }

        call.resolve(result)
    }

    @PluginMethod
    fun set(call: PluginCall) {
        val key = call.getString("key")?.takeIf { it.isNotBlank() } ?: return call.reject("Chave segura ausente.")
        val value = call.getString("value") ?: return call.reject("Valor seguro ausente.")

        try {
            // commit() writes synchronously and reports success, so the promise resolves only
            // after the value is on disk, and a failed write is reported by the check below.
            val persisted = preferences
                .edit()
                .putString(storageKey(key), encrypt(value))
                .commit()

            if (!persisted) {
                call.reject("Não foi possível salvar a sessão local.")
                return
            }

            call.resolve()
        } catch (error: Exception) {
            // Catches failures from keystore access or encryption that happen before anything is
            // written.
            call.reject("Não foi possível proteger a sessão local.", error)
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val key = call.getString("key")?.takeIf { it.isNotBlank() } ?: return call.reject("Chave segura ausente.")
        // Uses commit() like set, so a failed removal rejects instead of resolving.
        val removed = preferences.edit().remove(storageKey(key)).commit()

        if (!removed) {
            call.reject("Não foi possível remover a sessão local.")
            return
        }

        call.resolve()
    }

    /**
     * Only the key's String.hashCode reaches the preferences file, so "a" is stored under
     * "secure_97" and a negative hash gives a name like "secure_-42".
     */
    private fun storageKey(key: String): String = "secure_${key.hashCode()}"

    // Stored as base64(iv) + SEPARATOR + base64(ciphertext)
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates a random one, which the keystore key requires;
        // it is read back through cipher.iv afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Base64 output never contains '.', so the first separator found by decrypt always splits
        // the IV from the ciphertext.
        return listOf(cipher.iv, encrypted).joinToString(SEPARATOR) { part ->
            Base64.encodeToString(part, Base64.NO_WRAP)
        }
    }

    private fun decrypt(value: String): String {
        // limit = 2 keeps everything after the first '.' as the ciphertext; a missing separator
        // fails require, which throws IllegalArgumentException to get.
        val parts = value.split(SEPARATOR, limit = 2)
        require(parts.size == 2) { "Conteúdo seguro inválido." }

        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length has to match the tag that encrypt produced; altered ciphertext or
        // IV makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
        val decrypted = cipher.doFinal(encrypted)
        return String(decrypted, Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        // AndroidKeyStore has to be loaded with a null parameter before its entries can be read.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // Reusing one alias means every value is encrypted under the same key, and a new key is
        // generated only when none exists.
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        )
        val specification = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(specification)
        return generator.generateKey()
    }

    /**
     * Changing PREFERENCES_NAME or KEY_ALIAS leaves earlier entries unreachable or undecryptable,
     * and get would then clear them as unreadable.
     */
    companion object {
        private const val PREFERENCES_NAME = "vaelon_secure_storage"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "vaelon_session_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SEPARATOR = "."
    }
}
