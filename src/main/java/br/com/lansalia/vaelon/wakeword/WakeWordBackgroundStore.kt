/*
 * Stores one WakeWordBackgroundConfiguration in private SharedPreferences. It is encrypted with an
 * AES-GCM key kept in the Android Keystore. save turns the configuration into JSON, encrypts it
 * and writes it with commit. read decrypts and parses the stored value. The key is created under a
 * fixed alias on first use and reused after that, so earlier values stay readable while that key
 * exists. The public methods lock on the instance, so two separate store objects do not block each
 * other.
 */
package br.com.lansalia.vaelon.wakeword

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class WakeWordBackgroundStore(context: Context) {

    private val preferences = context
        .applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun save(configuration: WakeWordBackgroundConfiguration) {
        // commit waits for the write to finish and returns false if it fails; check turns that
        // into an IllegalStateException with the given message.
        check(
            preferences
                .edit()
                .putString(CONFIGURATION_KEY, encrypt(configuration.toJson()))
                .commit(),
        ) { "Não foi possível proteger a configuração de voz em segundo plano." }
    }

    @Synchronized
    fun read(): WakeWordBackgroundConfiguration? {
        val protectedValue = preferences.getString(CONFIGURATION_KEY, null) ?: return null
        // A missing separator, a wrong or lost key, changed bytes or bad JSON all end here. The
        // entry is removed, so later reads return null without trying to decrypt again.
        return runCatching {
            val plainText = decrypt(protectedValue)
            WakeWordBackgroundConfiguration.fromJson(plainText)
        }.getOrElse {
            clear()
            null
        }
    }

    @Synchronized
    fun clear() {
        preferences.edit().remove(CONFIGURATION_KEY).commit()
    }

    // Stored as Base64(IV) + SEPARATOR + Base64(ciphertext).
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The cipher picks the IV itself because the key requires randomized encryption. Base64
        // output never contains a dot, so decrypt can split safely on the first one.
        return listOf(cipher.iv, encrypted).joinToString(SEPARATOR) { part ->
            Base64.encodeToString(part, Base64.NO_WRAP)
        }
    }

    private fun decrypt(value: String): String {
        val parts = value.split(SEPARATOR, limit = 2)
        require(parts.size == 2) { "Configuração protegida inválida." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        val plainText = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
        return String(plainText, Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        private const val PREFERENCES_NAME = "vaelon_wake_word_secure_v1"
        private const val CONFIGURATION_KEY = "background_assistant"
        private const val KEY_ALIAS = "vaelon_wake_word_background_key_v1"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SEPARATOR = "."
    }
}
