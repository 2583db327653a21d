package br.com.lansalia.vaelon.start

import br.com.lansalia.vaelon.stubs.UpdateSiteStub
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * {"updateSite":{"versionCode":2,"versionName":"1.1.0"[,"packageName":..]}}: the update site
 * stand-in publishes that release; its url, latestUrl, slowUrl, sha256, signingCertificateSha256
 * and sizeBytes become variables for later lines and are printed.
 * {"installPermission":true|false}: the user's "install unknown apps" switch for the app.
 */
object UpdateSiteLines : StartExtension {
    override val kinds = setOf("updateSite", "installPermission")

    override fun run(session: StartSession, command: JSONObject) {
        if (command.has("installPermission")) {
            shadowOf(session.app.packageManager).setCanRequestPackageInstalls(command.getBoolean("installPermission"))
            return
        }
        val site = command.getJSONObject("updateSite")
        val release = UpdateSiteStub.publish(
            session.app,
            site.getLong("versionCode"),
            site.getString("versionName"),
            site.optString("packageName", session.app.packageName),
        )
        val values = mapOf(
            "url" to release.url,
            "latestUrl" to "${UpdateSiteStub.SITE_URL}latest.apk",
            "slowUrl" to "${UpdateSiteStub.SITE_URL}slow.apk",
            "sha256" to release.sha256,
            "signingCertificateSha256" to release.signingCertificateSha256,
            "sizeBytes" to release.bytes.size.toString(),
        )
        session.variables.putAll(values)
        session.emit(JSONObject().put("updateSite", JSONObject(values)))
    }
}
