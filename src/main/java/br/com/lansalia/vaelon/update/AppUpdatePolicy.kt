/*
 * Validation helpers for the update flow, each returning a checked or normalized value or throwing
 * IllegalArgumentException with a user-facing message. Callers wrap those exceptions in their own
 * error codes. The helpers cover download URLs, SHA-256 hex strings, version ordering and numeric
 * fields that arrive from JavaScript.
 */
package br.com.lansalia.vaelon.update

import java.net.URI

object AppUpdatePolicy {
    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly.
     */
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991.0

    /**
     * Matched exactly after lowercasing, so other subdomains are not accepted.
     */
    private val trustedHosts = setOf("appupdates.example", "www.appupdates.example")

    /**
     * For example "/downloads/vaelon-android-1.4.0.apk" matches, while
     * "/downloads/x/vaelon-android-1.apk" or a path ending in ".APK" does not.
     */
    private val apkPath = Regex(
        "^/downloads/vaelon-android-[0-9A-Za-z.+_-]+\\.apk$"
    )
    /**
     * Only uppercase hex is matched, because normalizeSha256 uppercases before checking.
     */
    private val sha256 = Regex("^[A-F0-9]{64}$")

    fun requireTrustedDownloadUrl(value: String): URI {
        val uri = try {
            URI(value)
        } catch (error: Exception) {
            throw IllegalArgumentException("URL de atualização inválida.", error)
        }

        require(uri.scheme.equals("https", ignoreCase = true)) {
            "A atualização precisa usar HTTPS."
        }
        // Hostless URIs have a null host, which is never in the set.
        require(uri.host?.lowercase() in trustedHosts) {
            "A atualização precisa vir do site oficial do VÆLON."
        }
        // -1 means the URL names no port, so the HTTPS default applies.
        require(uri.port == -1 || uri.port == 443) {
            "A atualização precisa usar a porta HTTPS padrão."
        }
        // Credentials, query strings and fragments are all refused, so only the bare path is left
        // to match.
        require(uri.userInfo == null && uri.rawQuery == null && uri.fragment == null) {
            "O caminho do APK oficial é inválido."
        }
        require(apkPath.matches(uri.path.orEmpty())) {
            "O caminho do APK oficial é inválido."
        }
        return uri
    }

    fun normalizeSha256(value: String): String {
        // Colon-separated fingerprints such as "ab:cd:..." reduce to plain hex, and surrounding
        // whitespace is trimmed.
        val normalized = value
            .replace(":", "")
            .trim()
            .uppercase()
        require(sha256.matches(normalized)) {
            "SHA-256 inválido."
        }
        return normalized
    }

    /**
     * An equal version code is rejected too, not only an older one.
     */
    fun requireNewerVersion(installedVersionCode: Long, releaseVersionCode: Long) {
        require(releaseVersionCode > installedVersionCode) {
            "A versão publicada precisa ser mais nova que a instalada."
        }
    }

    // Floating values must be whole and within the JavaScript safe-integer range
    fun requireWholeLong(value: Any?, fieldName: String): Long {
        val number = value as? Number ?: throw IllegalArgumentException(
            "O campo $fieldName precisa ser numérico."
        )
        // Integral boxed types convert directly. Float and Double must be finite, whole and within
        // the safe range, so 3.0 becomes 3, while 3.5 and 1e16 fail. Other Number types such as
        // BigDecimal fall to the else branch.
        return when (number) {
            is Byte, is Short, is Int, is Long -> number.toLong()
            is Float, is Double -> {
                val decimal = number.toDouble()
                require(decimal.isFinite()) {
                    "O campo $fieldName precisa ser um inteiro válido."
                }
                require(decimal % 1.0 == 0.0) {
                    "O campo $fieldName precisa ser um inteiro válido."
                }
                require(decimal in -MAX_SAFE_INTEGER..MAX_SAFE_INTEGER) {
                    "O campo $fieldName precisa ser um inteiro válido."
                }
                val converted = decimal.toLong()
                require(converted.toDouble() == decimal) {
                    "O campo $fieldName excede a precisão suportada."
                }
                converted
            }
            else -> throw IllegalArgumentException(
                "O campo $fieldName usa um formato numérico incompatível."
            )
        }
    }
}
