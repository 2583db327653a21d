/*
 * Tests VaelonAppUpdate through the bridge. It covers state reporting, downloading an APK with
 * progress events, cancelling, opening the installer or the unknown-apps settings, and the error
 * codes for rejected downloads and installs. A test first runs the site line, which publishes
 * release 2. session.variables then holds the url, hashes and size that download copies into its
 * options. Within one test, later runs see the APK and state left by earlier ones, so install acts
 * on whatever download stored.
 */
package br.com.lansalia.vaelon.update

import android.content.Intent
import br.com.lansalia.vaelon.ScriptedTest
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** VaelonAppUpdate through the bridge, against the update site stand-in (release 2 / "1.1.0"). */
class AppUpdateTest : ScriptedTest() {
    /**
     * Publishes versionCode 2, versionName 1.1.0; later lines in this file rely on these two
     * values.
     */
    private val site = """{"updateSite":{"versionCode":2,"versionName":"1.1.0"}}"""

    // Robolectric keeps the "install unknown apps" switch between tests: each test sets it.
    private val noPermission = """{"installPermission":false}"""

    private fun call(method: String, options: JSONObject = JSONObject()) = JSONObject()
        .put("call", "VaelonAppUpdate.$method").put("options", options).toString()

    /**
     * Builds a downloadUpdate line from the published values, so download() with no pairs
     * succeeds. Each pair overrides one option to provoke one rejection.
     */
    private fun download(vararg changes: Pair<String, Any>, async: Boolean = false): String {
        val published = session.variables
        val options = JSONObject().put("url", published["url"]).put("sha256", published["sha256"])
            .put("signingCertificateSha256", published["signingCertificateSha256"])
            .put("packageName", "br.com.lansalia.vaelon").put("versionName", "1.1.0").put("versionCode", 2)
            .put("sizeBytes", published.getValue("sizeBytes").toLong())
        changes.forEach { (name, value) -> options.put(name, value) }
        // async is set on the script line itself, beside call and options, not inside options.
        return JSONObject(call("downloadUpdate", options)).put("async", async).toString()
    }

    /**
     * Defaults to versionCode 2, the release that download() fetches.
     */
    private fun install(versionCode: Int = 2) = call("installDownloadedUpdate", JSONObject().put("versionCode", versionCode))

    private fun data(output: List<JSONObject>, method: String) = reply(output, "VaelonAppUpdate.$method").getJSONObject("data")

    /**
     * Reads the machine-readable code rather than the message, so tests do not depend on wording.
     */
    private fun code(output: List<JSONObject>, method: String) =
        reply(output, "VaelonAppUpdate.$method").getJSONObject("error").getString("code")

    @Test
    fun getState() {
        val before = data(run(noPermission, site, call("getState")), "getState")
        assertTrue(before.getBoolean("enabled"))
        assertFalse(before.getBoolean("canInstallPackages"))
        // Before any download the key is absent, not null.
        assertFalse(before.has("downloadedVersionCode"))
        val after = data(run(download(), """{"installPermission":true}""", call("getState")), "getState")
        assertTrue(after.getBoolean("canInstallPackages"))
        assertEquals(2, after.getInt("downloadedVersionCode"))
        assertEquals("1.1.0", after.getString("downloadedVersionName"))
    }

    @Test
    fun downloadUpdateThroughTheRedirect() {
        run(site)
        val size = session.variables.getValue("sizeBytes").toLong()
        // latestUrl leads through a redirect to the APK; the published size must still match the
        // downloaded size.
        val output = run(download("url" to session.variables.getValue("latestUrl")))
        val percents = output.filter { it.optString("event") == "VaelonAppUpdate.downloadProgress" }
            .map { it.getJSONObject("data").getInt("percent") }
        // More than two progress events, never decreasing, ending at 100.
        assertTrue(percents.size > 2 && percents == percents.sorted() && percents.last() == 100)
        val data = data(output, "downloadUpdate")
        assertEquals(2, data.getInt("versionCode"))
        assertEquals("1.1.0", data.getString("versionName"))
        assertEquals(size, data.getLong("sizeBytes"))
    }

    @Test
    fun cancelDownload() {
        run(site)
        // The slow URL with async lets cancelDownload arrive mid-transfer. The wait then gives the
        // pending download time to reject with DOWNLOAD_CANCELLED.
        val output = run(download("url" to session.variables.getValue("slowUrl"), async = true), call("cancelDownload"), """{"wait":1000}""")
        assertTrue(reply(output, "VaelonAppUpdate.cancelDownload").getBoolean("success"))
        assertEquals("DOWNLOAD_CANCELLED", code(output, "downloadUpdate"))
    }

    @Test
    fun installDownloadedUpdate() {
        run(noPermission, site)
        run(download())
        // Without the permission, install resolves with a status instead of rejecting.
        assertEquals("permission-required", data(run(install()), "installDownloadedUpdate").getString("status"))
        val output = run("""{"installPermission":true}""", install())
        assertEquals("installer-opened", data(output, "installDownloadedUpdate").getString("status"))
        val installer = output.last { it.has("activity") }.getJSONObject("activity")
        assertEquals("android.intent.action.VIEW", installer.getString("action"))
        // The APK is shared through the app's FileProvider as updates/vaelon-<versionCode>.apk.
        // This is the file under cacheDir that the install rejection test alters.
        assertEquals("content://br.com.lansalia.vaelon.fileprovider/updates/vaelon-2.apk", installer.getString("data"))
        // Masks the flags so only the read-grant bit is checked; other bits may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getInt("flags") and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun openInstallPermission() {
        val opened = run(noPermission, call("openInstallPermission"))
        val settings = opened.last { it.has("activity") }.getJSONObject("activity")
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getString("action"))
        assertEquals("package:br.com.lansalia.vaelon", settings.getString("data"))
        val denied = run("""{"result":{"resultCode":0}}""")
        assertEquals("denied", data(denied, "openInstallPermission").getString("status"))
        // Both results carry resultCode 0, yet the status differs. It follows whether the
        // permission is on when the settings screen returns, not the result code.
        val granted = run(call("openInstallPermission"), """{"installPermission":true}""", """{"result":{"resultCode":0}}""")
        assertEquals("granted", data(granted, "openInstallPermission").getString("status"))
    }

    @Test
    fun downloadRejectionsCarryTheirCodes() {
        run(site)
        // A second download while the slow one runs is rejected. The 4000 ms wait then lets the
        // first one finish with success.
        val busy = run(download("url" to session.variables.getValue("slowUrl"), async = true), download())
        assertEquals("DOWNLOAD_IN_PROGRESS", code(busy, "downloadUpdate"))
        assertTrue(reply(run("""{"wait":4000}"""), "VaelonAppUpdate.downloadUpdate").getBoolean("success"))
        // Each rejected URL differs from an accepted one in one way: plain http, a non-default
        // port, another host, or a path outside /downloads/.
        listOf(
            "http://appupdates.example/downloads/vaelon-android-1.1.0.apk",
            "https://appupdates.example:8443/downloads/vaelon-android-1.1.0.apk",
            "https://updates.example.org/downloads/vaelon-android-1.1.0.apk",
            "https://appupdates.example/vaelon-android-1.1.0.apk",
        ).forEach { url -> assertEquals(url, "UNTRUSTED_DOWNLOAD", code(run(download("url" to url)), "downloadUpdate")) }
        // 32 repeats of AB make a well-formed 64-hex-digit SHA-256 that cannot match the real
        // hash.
        assertEquals("CHECKSUM_MISMATCH", code(run(download("sha256" to "AB".repeat(32))), "downloadUpdate"))
        val size = session.variables.getValue("sizeBytes").toLong()
        // One byte more than the published size is enough to reject.
        assertEquals("SIZE_MISMATCH", code(run(download("sizeBytes" to size + 1)), "downloadUpdate"))
        assertEquals("CERTIFICATE_MISMATCH", code(run(download("signingCertificateSha256" to "AB".repeat(32))), "downloadUpdate"))
        assertEquals("PACKAGE_MISMATCH", code(run(download("packageName" to "com.example.other")), "downloadUpdate"))
        // The site publishes another package's APK under a manifest that names this app.
        run("""{"updateSite":{"versionCode":2,"versionName":"1.1.1","packageName":"com.example.other"}}""")
        assertEquals("PACKAGE_MISMATCH", code(run(download("versionName" to "1.1.1")), "downloadUpdate"))
    }

    @Test
    fun installRejectionsCarryTheirCodes() {
        // Fresh state with nothing downloaded.
        assertEquals("DOWNLOAD_MISSING", code(run(install()), "installDownloadedUpdate"))
        run(site)
        run(download(), """{"installPermission":true}""")
        // 3 does not match the downloaded release 2.
        assertEquals("VERSION_MISMATCH", code(run(install(versionCode = 3)), "installDownloadedUpdate"))
        // The stored APK changed after the download: it is checked again and dropped.
        RandomAccessFile(File(session.app.cacheDir, "updates/vaelon-2.apk"), "rw").use { it.seek(4_096); it.write(0x5A) }
        assertEquals("CHECKSUM_MISMATCH", code(run(install()), "installDownloadedUpdate"))
        // The failed check deleted the file, so the next install finds nothing.
        assertEquals("DOWNLOAD_MISSING", code(run(install()), "installDownloadedUpdate"))
    }
}
