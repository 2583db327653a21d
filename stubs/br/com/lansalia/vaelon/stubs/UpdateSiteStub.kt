// Stand-in for the update site (https://appupdates.example, port 443), used by the start command
// and the tests: it publishes an APK made at run time for the test (built with aapt, v1-signed with
// the JDK's JarSigner by a release key made with keytool) and serves it, with Content-Length, at
// /downloads/vaelon-android-<versionName>.apk; /downloads/vaelon-android-latest.apk redirects (302)
// to the newest release and /downloads/vaelon-android-slow.apk serves it slowly. Publishing also
// gives the installed app the release certificate, as on a device where it was installed signed
// with that key. Served by HttpsStubHost at UPDATE_SITE_ADDRESS.
package br.com.lansalia.vaelon.stubs

import android.app.Application
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf

object UpdateSiteStub {
    const val SITE_URL = "https://appupdates.example/downloads/vaelon-android-"
    private const val SLOW_CHUNK = 8_192
    private const val SLOW_PAUSE_MS = 150L

    /** A published APK and what a release manifest says of it. */
    class Release(val versionName: String, val bytes: ByteArray, val certificate: X509Certificate) {
        val url = "$SITE_URL$versionName.apk"
        val sha256: String get() = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
        val signingCertificateSha256: String get() = hex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))
    }

    private val releases = ConcurrentHashMap<String, Release>()
    @Volatile private var latest: Release? = null
    private val workDirectory: Path by lazy { Files.createTempDirectory("update-site") }
    private val releaseKey: Pair<PrivateKey, X509Certificate> by lazy { releaseKey() }

    /**
     * Builds, signs and serves the APK of [packageName] at [versionCode] / [versionName] as the
     * newest release, and gives the installed [app] the release certificate.
     */
    fun publish(app: Application, versionCode: Long, versionName: String, packageName: String = app.packageName): Release {
        val (key, certificate) = releaseKey
        val release = Release(versionName, signedApk(packageName, versionCode, versionName, key, certificate), certificate)
        releases[versionName] = release
        latest = release
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            ApkSignaturePackageManager.signingInfo(certificate)
        HttpsStubHost.serve(HttpsStubHost.UPDATE_SITE_ADDRESS, mapOf("/downloads/" to HttpHandler { download(it) }))
        return release
    }

    private fun download(exchange: HttpExchange) = try {
        val name = exchange.requestURI.path.removePrefix("/downloads/vaelon-android-").removeSuffix(".apk")
        when {
            name == "latest" && latest != null -> {
                exchange.responseHeaders.add("Location", "$SITE_URL${latest!!.versionName}.apk")
                exchange.sendResponseHeaders(302, -1)
            }
            name == "slow" && latest != null -> {
                val bytes = latest!!.bytes
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                bytes.asList().chunked(SLOW_CHUNK).forEach { chunk ->
                    exchange.responseBody.write(chunk.toByteArray())
                    exchange.responseBody.flush()
                    Thread.sleep(SLOW_PAUSE_MS)
                }
            }
            releases[name] != null -> {
                val bytes = releases.getValue(name).bytes
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    } finally {
        exchange.close()
    }

    /** An APK of [packageName] (a manifest and some asset bytes) built by aapt and v1-signed. */
    private fun signedApk(packageName: String, versionCode: Long, versionName: String, key: PrivateKey, certificate: X509Certificate): ByteArray {
        val directory = Files.createTempDirectory(workDirectory, "apk").toFile()
        val manifest = File(directory, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                |    android:versionCode="$versionCode" android:versionName="$versionName">
                |    <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="35" />
                |    <application android:label="VAELON" />
                |</manifest>""".trimMargin()
            )
        }
        val assets = File(directory, "assets").apply { mkdirs() }
        File(assets, "payload.bin").writeBytes(Random(versionCode).nextBytes(96 * 1024))
        val unsigned = File(directory, "unsigned.apk")
        runTool(
            "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-A", assets.path, "-F", unsigned.path
        )
        val certificates = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(listOf(certificate))
        val signer = JarSigner.Builder(key, certificates)
            .digestAlgorithm("SHA-256", Security.getProvider("SUN"))
            .signatureAlgorithm("SHA256withRSA", Security.getProvider("SunRsaSign"))
            .signerName("RELEASE")
            .build()
        val signed = File(directory, "signed.apk")
        ZipFile(unsigned).use { zip -> signed.outputStream().use { signer.sign(zip, it) } }
        return signed.readBytes()
    }

    /** The release key pair, made once per JVM with keytool. */
    private fun releaseKey(): Pair<PrivateKey, X509Certificate> {
        val password = "release"
        val keyStore = keytoolKeyStore(
            workDirectory.resolve("release.p12"), "release", password,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=VAELON release"
        )
        return keyStore.getKey("release", password.toCharArray()) as PrivateKey to
            keyStore.getCertificate("release") as X509Certificate
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}
