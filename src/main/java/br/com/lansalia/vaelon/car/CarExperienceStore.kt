/*
 * Persists one JSON snapshot in private SharedPreferences, encrypted with AES-GCM under a key kept
 * in the Android Keystore and created on first use. save checks the size, parses, encrypts and
 * commits, and read decrypts and parses. Unreadable data is wiped rather than returned. Each save
 * and clear notifies CarExperienceSignals listeners. All three public methods synchronize on the
 * instance, so a write never interleaves with a read.
 */
package br.com.lansalia.vaelon.car

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Snapshot automotivo protegido no dispositivo.
 */
class CarExperienceStore(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun save(snapshot: JSONObject): StoredCarExperience {
        val raw = snapshot.toString()
        // The limit applies to the UTF-8 byte length of the JSON text: 256 * 1024 = 262144 bytes.
        // A larger snapshot throws IllegalArgumentException before anything is written.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_SNAPSHOT_BYTES) {
            "O snapshot automotivo excedeu o limite local."
        }

        // Parsing runs before the write, so if fromJson throws, the previous snapshot stays in
        // place.
        val parsed = StoredCarExperience.fromJson(snapshot)
        // commit writes synchronously and reports success; a false result becomes an
        // IllegalStateException.
        val committed = preferences.edit().putString(SNAPSHOT_KEY, encrypt(raw)).commit()
        check(committed) { "Não foi possível preservar o estado do Android Auto." }
        CarExperienceSignals.dataChanged()
        return parsed
    }

    @Synchronized
    fun read(): StoredCarExperience? {
        val encrypted = preferences.getString(SNAPSHOT_KEY, null) ?: return null
        // Any failure in splitting, Base64 decoding, GCM tag verification or JSON parsing lands
        // here. The stored value is then cleared and null is returned, so corrupt data is dropped
        // instead of retried.
        return runCatching {
            StoredCarExperience.fromJson(JSONObject(decrypt(encrypted)))
        }.onFailure {
            clear()
        }.getOrNull()
    }

    @Synchronized
    fun clear() {
        preferences.edit().remove(SNAPSHOT_KEY).commit()
        CarExperienceSignals.dataChanged()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, and the key requires randomized encryption, so the provider
        // supplies a fresh IV for every call. That IV is then read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The stored form is Base64(IV) + "." + Base64(ciphertext with tag). "." is not a Base64
        // character, so the split in decrypt is unambiguous.
        return listOf(cipher.iv, encrypted).joinToString(SEPARATOR) { bytes ->
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    private fun decrypt(value: String): String {
        val parts = value.split(SEPARATOR, limit = 2)
        require(parts.size == 2) { "Snapshot automotivo protegido inválido." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        // The keystore has to be loaded before getKey; if the alias exists, that key is reused so
        // earlier snapshots stay decryptable.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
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
        private const val PREFERENCES_NAME =
            "vaelon_car_experience_secure_v1"
        private const val SNAPSHOT_KEY = "snapshot"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "vaelon_car_experience_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SEPARATOR = "."
        private const val MAX_SNAPSHOT_BYTES = 256 * 1024
    }
}
