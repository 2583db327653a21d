// Stand-in for Android's APK signature reading (a platform service that Robolectric lacks here: its
// verifier fails on the JVM, so GET_SIGNING_CERTIFICATES gives no archive at all). The package and
// version are read as Robolectric reads them; the signing certificate comes from the APK's real v1
// (JAR) signature, verified by java.util.jar: an unsigned or altered APK carries no certificate.
// Registered in src/test/resources/robolectric.properties.
package br.com.lansalia.vaelon.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.X509Certificate
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkSignaturePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        // Robolectric keeps what it read of a path for the whole run: a copy of the file as it is now
        // is read instead.
        if (!File(archiveFilePath).isFile) return null
        val copy = File.createTempFile("archive", ".apk").also { File(archiveFilePath).copyTo(it, overwrite = true) }
        val info = try {
            super.getPackageArchiveInfo(copy.path, flags and signing.inv())
        } finally {
            copy.delete()
        } ?: return null
        if (flags and signing != 0) info.signingInfo = v1Signers(File(archiveFilePath))?.let(::signingInfo)
        return info
    }

    companion object {
        /** Android's SigningInfo for one signing certificate (Robolectric keeps it in its shadow). */
        fun signingInfo(certificate: X509Certificate): SigningInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.encoded))) }

        /** The one certificate that signs every entry of [apk], or null when unsigned, mixed or altered. */
        private fun v1Signers(apk: File): X509Certificate? = runCatching {
            JarFile(apk, true).use { jar ->
                val signers = jar.entries().toList()
                    .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                    .map { entry ->
                        // A digest that differs from the signed manifest throws here.
                        jar.getInputStream(entry).use { it.readAllBytes() }
                        entry.codeSigners?.map { it.signerCertPath.certificates.first() }?.toSet()
                    }
                    .toSet()
                signers.singleOrNull()?.singleOrNull() as? X509Certificate
            }
        }.getOrNull()
    }
}
