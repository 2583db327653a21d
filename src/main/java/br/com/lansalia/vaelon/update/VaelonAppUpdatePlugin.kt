/*
 * Downloads an APK update from allowed hosts, verifies it, records it in preferences and hands it
 * to the Android package installer. downloadUpdate validates the manifest sent from JavaScript
 * through parseDownloadRequest. It then streams the file on a single background executor through
 * openTrustedConnection, checking size and SHA-256, and verifyDownloadedApk checks package name,
 * versions and signing certificates against the installed app before saveDownload records the
 * result. installDownloadedUpdate reloads that record with storedDownload, verifies the file again
 * and opens the installer, or reports that install permission is needed, which
 * openInstallPermission requests. downloadInProgress allows one download at a time, and
 * cancelRequested is polled by the download loop to stop it.
 */
package br.com.lansalia.vaelon.update

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt

@CapacitorPlugin(name = "VaelonAppUpdate")
class VaelonAppUpdatePlugin : Plugin() {
    /**
     * Manifest values after validation; saveDownload persists the same fields and storedDownload
     * rebuilds them.
     */
    private data class DownloadRequest(
        val url: String,
        val sha256: String,
        val signingCertificateSha256: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val sizeBytes: Long,
    )

    private data class StoredDownload(val file: File, val request: DownloadRequest) {
        val versionCode: Long
            get() = request.versionCode
        val versionName: String
            get() = request.versionName
    }

    /**
     * Carries the error code passed to call.reject; other exceptions are wrapped into one of these
     * or rejected with a fixed code.
     */
    private class UpdateFailure(
        message: String,
        val code: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    /**
     * One worker thread, so downloads and pre-install verification run off the plugin call thread
     * and never in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by cancelDownload or destruction and reset at the start of each download.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * Guards against a second concurrent download; it is cleared on every exit path.
     */
    private val downloadInProgress = AtomicBoolean(false)
    private val preferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        var storedDownload = storedDownload()
        // A recorded download whose version is no longer newer than the installed app, for example
        // after the update was installed, is deleted along with its file.
        if (storedDownload != null && storedDownload.versionCode <= longVersionCodeCompat(installedPackageInfo())) {
            clearStoredDownload(deleteFile = true)
            storedDownload = null
        }
        call.resolve(
            JSObject()
                .put("enabled", true)
                .put("canInstallPackages", canInstallPackages())
                .put("downloadedVersionCode", storedDownload?.versionCode)
                .put("downloadedVersionName", storedDownload?.versionName),
        )
    }

    @PluginMethod
    fun downloadUpdate(call: PluginCall) {
        if (!requireDirectUpdates(call)) return
        // compareAndSet claims the flag atomically; the parse-failure branch and the finally block
        // below are what release it.
        if (!downloadInProgress.compareAndSet(false, true)) {
            call.reject("Já existe uma atualização em download.", "DOWNLOAD_IN_PROGRESS")
            return
        }
        val request = try {
            parseDownloadRequest(call)
        } catch (error: UpdateFailure) {
            downloadInProgress.set(false)
            call.reject(error.message ?: "Atualização inválida.", error.code, error)
            return
        }
        // Reset before the task starts, so a cancel sent earlier while no download was running
        // does not abort this one.
        cancelRequested.set(false)
        executor.execute {
            try {
                val file = downloadAndValidate(request)
                // Recorded only after downloadAndValidate has checked size, hash, package and
                // certificates.
                saveDownload(file, request)
                call.resolve(
                    JSObject()
                        .put("versionCode", request.versionCode)
                        .put("versionName", request.versionName)
                        .put("sizeBytes", file.length()),
                )
            } catch (error: UpdateFailure) {
                call.reject(error.message ?: "Não foi possível baixar a atualização.", error.code, error)
            } catch (error: Exception) {
                call.reject("Não foi possível baixar a atualização.", "DOWNLOAD_FAILED", error)
            } finally {
                downloadInProgress.set(false)
            }
        }
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        // Only raises the flag. The running download sees it before its next read and rejects its
        // own call with DOWNLOAD_CANCELLED, while this call resolves at once.
        cancelRequested.set(true)
        call.resolve()
    }

    @PluginMethod
    fun installDownloadedUpdate(call: PluginCall) {
        if (!requireDirectUpdates(call)) return
        val versionCode = try {
            // The version the JavaScript side means to install must equal the recorded one, so a
            // different cached file is never opened.
            AppUpdatePolicy.requireWholeLong(call.data.opt("versionCode"), "versionCode")
        } catch (error: IllegalArgumentException) {
            call.reject("Versão da atualização ausente ou inválida.", "VERSION_MISSING", error)
            return
        }
        val stored = storedDownload()
        if (stored == null) {
            call.reject("Baixe a atualização novamente.", "DOWNLOAD_MISSING")
            return
        }
        if (stored.versionCode != versionCode) {
            call.reject("A versão baixada não corresponde à atualização solicitada.", "VERSION_MISMATCH")
            return
        }

        executor.execute {
            try {
                // The cached file is checked again because it may have changed since download; an
                // UpdateFailure deletes it and clears the record.
                verifyDownloadedApk(stored.file, stored.request)
                // Missing permission resolves with a status instead of rejecting and keeps the
                // file, so installation can be retried after openInstallPermission.
                if (!canInstallPackages()) {
                    call.resolve(JSObject().put("status", "permission-required"))
                    return@execute
                }
                // getUriForFile throws if no FileProvider with this authority covers the file,
                // which ends in the generic catch as INSTALLER_UNAVAILABLE.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    stored.file,
                )
                openAndroidInstaller(call, uri, stored.request.url)
            } catch (error: UpdateFailure) {
                clearStoredDownload(deleteFile = true)
                call.reject(
                    error.message ?: "A atualização não passou pela verificação.",
                    error.code,
                    error,
                )
            } catch (error: Exception) {
                call.reject(
                    "Não foi possível preparar o instalador do Android.",
                    "INSTALLER_UNAVAILABLE",
                    error,
                )
            }
        }
    }

    @PluginMethod
    fun openInstallPermission(call: PluginCall) {
        if (!requireDirectUpdates(call)) return
        // Before Android O there is no per-app permission for installing unknown apps, so it is
        // reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || canInstallPackages()) {
            call.resolve(JSObject().put("status", "granted"))
            return
        }

        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
        try {
            // The result is delivered to installPermissionResult, matched by its method name.
            startActivityForResult(call, intent, "installPermissionResult")
        } catch (error: ActivityNotFoundException) {
            call.reject(
                "A configuração de instalação não está disponível neste aparelho.",
                "INSTALL_PERMISSION_SETTINGS_UNAVAILABLE",
                error,
            )
        } catch (error: Exception) {
            call.reject(
                "Não foi possível abrir a autorização de instalação do Android.",
                "INSTALL_PERMISSION_SETTINGS_UNAVAILABLE",
                error,
            )
        }
    }

    @ActivityCallback
    private fun installPermissionResult(call: PluginCall, result: ActivityResult) {
        call.resolve(
            JSObject().put("status", if (canInstallPackages()) "granted" else "denied"),
        )
    }

    private fun openAndroidInstaller(call: PluginCall, apkUri: Uri, downloadUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // The content URI is also placed in clipData, so the read grant covers it along with
            // the intent data.
            clipData = ClipData.newRawUri("Atualização do VÆLON", apkUri)
            putExtra(Intent.EXTRA_ORIGINATING_URI, Uri.parse(downloadUrl))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Runs on the UI thread because this method is called from the executor.
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
                call.resolve(JSObject().put("status", "installer-opened"))
            } catch (error: ActivityNotFoundException) {
                call.reject(
                    "O instalador seguro do Android não está disponível neste aparelho.",
                    "INSTALLER_UNAVAILABLE",
                    error,
                )
            } catch (error: SecurityException) {
                // A SecurityException with the permission missing is reported as
                // permission-required; with the permission present, the launch was blocked for
                // another reason.
                if (!canInstallPackages()) {
                    call.resolve(JSObject().put("status", "permission-required"))
                } else {
                    call.reject(
                        "O Android bloqueou a abertura do instalador. Verifique as políticas de segurança do aparelho.",
                        "INSTALLER_BLOCKED",
                        error,
                    )
                }
            } catch (error: Exception) {
                call.reject(
                    "Não foi possível abrir o instalador do Android.",
                    "INSTALLER_LAUNCH_FAILED",
                    error,
                )
            }
        }
    }

    private fun requireDirectUpdates(call: PluginCall): Boolean {
        return true
    }

    private fun stringValue(call: PluginCall, key: String): String {
        // A blank string is treated the same as a missing one.
        return call.getString(key)?.takeIf(String::isNotBlank)
            ?: throw UpdateFailure("Metadado de atualização ausente: $key.", "INVALID_MANIFEST")
    }

    private fun wholeLongValue(call: PluginCall, key: String): Long {
        return try {
            // opt returns null for an absent key, which requireWholeLong rejects as non-numeric.
            AppUpdatePolicy.requireWholeLong(call.data.opt(key), key)
        } catch (error: IllegalArgumentException) {
            throw UpdateFailure(
                error.message ?: "Metadado numérico de atualização inválido: $key.",
                "INVALID_MANIFEST",
                error,
            )
        }
    }

    private fun parseDownloadRequest(call: PluginCall): DownloadRequest {
        // The URL is checked first, then the package, versions and size, and finally both digests;
        // each failure carries its own error code.
        val url = stringValue(call, "url")
        try {
            AppUpdatePolicy.requireTrustedDownloadUrl(url)
        } catch (error: IllegalArgumentException) {
            throw UpdateFailure(
                error.message ?: "URL de atualização inválida.",
                "UNTRUSTED_DOWNLOAD",
                error,
            )
        }

        val packageName = stringValue(call, "packageName")
        if (packageName != context.packageName) {
            throw UpdateFailure("O pacote publicado não pertence ao VÆLON.", "PACKAGE_MISMATCH")
        }
        val versionCode = wholeLongValue(call, "versionCode")
        val versionName = stringValue(call, "versionName")
        val sizeBytes = wholeLongValue(call, "sizeBytes")
        // For example 0 bytes or 300 MiB is rejected; the limit is 262,144,000 bytes.
        if (sizeBytes <= 0L || sizeBytes > MAX_APK_SIZE_BYTES) {
            throw UpdateFailure("Tamanho da atualização inválido.", "INVALID_MANIFEST")
        }

        // An update has to be strictly newer than the version installed right now.
        val installedVersionCode = longVersionCodeCompat(installedPackageInfo())
        try {
            AppUpdatePolicy.requireNewerVersion(installedVersionCode, versionCode)
        } catch (error: IllegalArgumentException) {
            throw UpdateFailure(
                error.message ?: "A versão publicada não é mais nova.",
                "VERSION_MISMATCH",
                error,
            )
        }

        return DownloadRequest(
            url = url,
            sha256 = normalizeDigest(stringValue(call, "sha256")),
            signingCertificateSha256 = normalizeDigest(
                stringValue(call, "signingCertificateSha256"),
            ),
            packageName = packageName,
            versionName = versionName,
            versionCode = versionCode,
            sizeBytes = sizeBytes,
        )
    }

    private fun downloadAndValidate(request: DownloadRequest): File {
        val updateDir = File(context.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }
        // Twice the size is required because, if the rename fails, the .part file is copied to the
        // final name and both copies exist for a while.
        if (updateDir.usableSpace < request.sizeBytes * 2) {
            throw UpdateFailure(
                "Não há espaço suficiente para baixar a atualização.",
                "INSUFFICIENT_STORAGE",
            )
        }

        // Both names depend only on versionCode, and both are deleted first so a stale partial or
        // earlier file of that version cannot linger.
        val temporaryFile = File(updateDir, "vaelon-${request.versionCode}.apk.part")
        val finalFile = File(updateDir, "vaelon-${request.versionCode}.apk")
        temporaryFile.delete()
        finalFile.delete()
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = openTrustedConnection(request.url)

        try {
            val contentLength = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no length, so only a known and
            // different length fails here; the loop counts bytes either way.
            if (contentLength > 0 && contentLength != request.sizeBytes) {
                throw UpdateFailure(
                    "O tamanho publicado não corresponde ao arquivo recebido.",
                    "SIZE_MISMATCH",
                )
            }

            var downloaded = 0L
            var lastProgress = -1
            connection.inputStream.use { input ->
                temporaryFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Checked before each read; shutdownNow in handleOnDestroy interrupts the
                        // thread, which this also detects.
                        if (cancelRequested.get() || Thread.currentThread().isInterrupted) {
                            throw UpdateFailure("Download cancelado.", "DOWNLOAD_CANCELLED")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // Checked before writing, so the file on disk never grows past the
                        // declared size.
                        if (downloaded > request.sizeBytes || downloaded > MAX_APK_SIZE_BYTES) {
                            throw UpdateFailure(
                                "O arquivo recebido é maior que o publicado.",
                                "SIZE_MISMATCH",
                            )
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        // 100 is only reported once the file has been fully verified.
                        val progress = ((downloaded * 100.0) / request.sizeBytes)
                            .roundToInt()
                            .coerceIn(0, 99)
                        // For 1,000,000 of 2,000,000 bytes the result is 50; the last chunk gives
                        // 100, which is held at 99. Events fire only when the percentage changes,
                        // at most once per value.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            notifyDownloadProgress(downloaded, request.sizeBytes, progress)
                        }
                    }
                    // Flushes the file to storage before it is hashed from disk and renamed.
                    output.fd.sync()
                }
            }

            // A stream that ends early leaves downloaded below the declared size and fails here.
            if (downloaded != request.sizeBytes) {
                throw UpdateFailure("O download terminou incompleto.", "SIZE_MISMATCH")
            }
            val fileSha256 = digest.digest().toHex()
            if (fileSha256 != request.sha256) {
                throw UpdateFailure(
                    "O SHA-256 do APK não corresponde ao publicado.",
                    "CHECKSUM_MISMATCH",
                )
            }
            // renameTo can fail, for example across filesystems, so the file is copied and the
            // partial one removed.
            if (!temporaryFile.renameTo(finalFile)) {
                temporaryFile.copyTo(finalFile, overwrite = true)
                temporaryFile.delete()
            }
            // Checks the final file again from disk, including package, version and certificates,
            // before 100 is reported.
            verifyDownloadedApk(finalFile, request)
            notifyDownloadProgress(request.sizeBytes, request.sizeBytes, 100)
            // Removes .apk and .part files of other versions, so only this verified file stays in
            // the directory.
            updateDir.listFiles()
                ?.filter { it != finalFile && (it.name.endsWith(".apk") || it.name.endsWith(".part")) }
                ?.forEach(File::delete)
            return finalFile
        } catch (error: UpdateFailure) {
            temporaryFile.delete()
            finalFile.delete()
            throw error
        } catch (error: Exception) {
            temporaryFile.delete()
            finalFile.delete()
            throw UpdateFailure("Falha de rede durante o download.", "DOWNLOAD_FAILED", error)
        } finally {
            // Runs on success too; the stream has been fully read by then.
            connection.disconnect()
        }
    }

    private fun openTrustedConnection(rawUrl: String): HttpsURLConnection {
        var url = URL(rawUrl)
        // Redirects are followed manually so every hop is checked against the trusted URL policy.
        repeat(MAX_REDIRECTS + 1) { redirectCount ->
            try {
                AppUpdatePolicy.requireTrustedDownloadUrl(url.toString())
            } catch (error: IllegalArgumentException) {
                throw UpdateFailure(
                    error.message ?: "Redirecionamento não confiável.",
                    "UNTRUSTED_DOWNLOAD",
                    error,
                )
            }
            val connection = (url.openConnection() as? HttpsURLConnection)
                ?: throw UpdateFailure("A atualização precisa usar HTTPS.", "UNTRUSTED_DOWNLOAD")
            // Automatic redirects are turned off so each hop passes back through
            // requireTrustedDownloadUrl at the top of the loop.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", APK_MIME_TYPE)
            connection.setRequestProperty("User-Agent", "VAELON-Android-Updater")

            // Reading responseCode sends the request.
            val code = connection.responseCode
            if (code in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: throw UpdateFailure(
                        "Redirecionamento de atualização inválido.",
                        "DOWNLOAD_FAILED",
                    )
                connection.disconnect()
                if (redirectCount >= MAX_REDIRECTS) {
                    throw UpdateFailure("Muitos redirecionamentos no download.", "DOWNLOAD_FAILED")
                }
                // Location is resolved against the current URL, so
                // "/downloads/vaelon-android-2.apk" keeps the same host.
                url = URL(url, location)
                return@repeat
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw UpdateFailure(
                    "O site retornou HTTP $code para o APK.",
                    "DOWNLOAD_FAILED",
                )
            }
            return connection
        }
        throw UpdateFailure("Não foi possível resolver o download oficial.", "DOWNLOAD_FAILED")
    }

    private fun verifyDownloadedApk(file: File, request: DownloadRequest) {
        // Size and hash are recomputed from the file itself, not taken from the recorded download.
        if (!file.isFile || file.length() != request.sizeBytes) {
            throw UpdateFailure("O APK baixado está incompleto.", "SIZE_MISMATCH")
        }
        val checksum = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().toHex()
        }
        if (checksum != request.sha256) {
            throw UpdateFailure("O SHA-256 do APK foi alterado.", "CHECKSUM_MISMATCH")
        }

        val flags = packageInfoFlags()
        // getPackageArchiveInfo parses the APK and returns null when it cannot, which is reported
        // as not a valid APK.
        val archiveInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw UpdateFailure("O arquivo recebido não é um APK válido.", "PACKAGE_MISMATCH")
        if (archiveInfo.packageName != request.packageName) {
            throw UpdateFailure("O APK recebido pertence a outro pacote.", "PACKAGE_MISMATCH")
        }
        // The APK's own versionCode and versionName have to equal the manifest values, not just
        // exceed the installed version.
        if (
            longVersionCodeCompat(archiveInfo) != request.versionCode ||
            archiveInfo.versionName != request.versionName
        ) {
            throw UpdateFailure("A versão interna do APK diverge do manifesto.", "VERSION_MISMATCH")
        }

        val installedInfo = installedPackageInfo()
        try {
            AppUpdatePolicy.requireNewerVersion(
                longVersionCodeCompat(installedInfo),
                longVersionCodeCompat(archiveInfo),
            )
        } catch (error: IllegalArgumentException) {
            throw UpdateFailure(
                error.message ?: "O APK não é mais novo que o aplicativo instalado.",
                "VERSION_MISMATCH",
                error,
            )
        }
        // The published certificate must sign both the downloaded APK and the installed app.
        val archiveCertificates = certificateDigests(archiveInfo)
        val installedCertificates = certificateDigests(installedInfo)
        // The published certificate digest has to appear among both the APK's signers and the
        // installed app's signers, so an APK signed with a different key is refused.
        if (
            request.signingCertificateSha256 !in archiveCertificates ||
            request.signingCertificateSha256 !in installedCertificates ||
            archiveCertificates.intersect(installedCertificates).isEmpty()
        ) {
            throw UpdateFailure(
                "O certificado do APK não corresponde ao aplicativo instalado.",
                "CERTIFICATE_MISMATCH",
            )
        }
    }

    /**
     * Signing data is requested here as well, so certificateDigests can read the installed app's
     * signers.
     */
    private fun installedPackageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, packageInfoFlags())

    private fun packageInfoFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun longVersionCodeCompat(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

    private fun certificateDigests(packageInfo: PackageInfo): Set<String> {
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With several signers only the current APK signers count; with a single signer the
            // rotation history is used, so earlier certificates of a rotated key also match.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
        // Each certificate's encoded bytes are hashed to uppercase hex, the same form that
        // normalizeSha256 produces for the published digest.
        return signers.orEmpty().mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .toHex()
        }
    }

    private fun normalizeDigest(value: String): String {
        return try {
            AppUpdatePolicy.normalizeSha256(value)
        } catch (error: IllegalArgumentException) {
            throw UpdateFailure(error.message ?: "SHA-256 inválido.", "INVALID_MANIFEST", error)
        }
    }

    private fun notifyDownloadProgress(
        bytesDownloaded: Long,
        totalBytes: Long,
        percent: Int,
    ) {
        notifyListeners(
            "downloadProgress",
            JSObject()
                .put("bytesDownloaded", bytesDownloaded)
                .put("totalBytes", totalBytes)
                .put("percent", percent),
        )
    }

    /**
     * A SecurityException is treated as not having the permission.
     */
    private fun canInstallPackages(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.packageManager.canRequestPackageInstalls()
            } catch (error: SecurityException) {
                false
            }
        } else {
            true
        }

    private fun saveDownload(file: File, request: DownloadRequest) {
        // Written with apply(), so the disk write finishes asynchronously after the call has
        // resolved.
        preferences.edit()
            .putString(KEY_PATH, file.absolutePath)
            .putString(KEY_URL, request.url)
            .putString(KEY_SHA256, request.sha256)
            .putString(KEY_CERTIFICATE, request.signingCertificateSha256)
            .putString(KEY_PACKAGE, request.packageName)
            .putString(KEY_VERSION_NAME, request.versionName)
            .putLong(KEY_VERSION_CODE, request.versionCode)
            .putLong(KEY_SIZE, request.sizeBytes)
            .apply()
    }

    private fun storedDownload(): StoredDownload? {
        // No path means nothing was recorded.
        val path = preferences.getString(KEY_PATH, null) ?: return null
        val file = File(path)
        // A recorded file that has disappeared clears the record but deletes nothing.
        if (!file.isFile) {
            clearStoredDownload(deleteFile = false)
            return null
        }
        val request = DownloadRequest(
            url = preferences.getString(KEY_URL, null) ?: return null,
            sha256 = preferences.getString(KEY_SHA256, null) ?: return null,
            signingCertificateSha256 = preferences.getString(KEY_CERTIFICATE, null) ?: return null,
            packageName = preferences.getString(KEY_PACKAGE, null) ?: return null,
            versionName = preferences.getString(KEY_VERSION_NAME, null) ?: return null,
            versionCode = preferences.getLong(KEY_VERSION_CODE, -1L),
            sizeBytes = preferences.getLong(KEY_SIZE, -1L),
        )
        // A missing numeric field reads as -1 and makes the record unusable.
        if (request.versionCode <= 0L || request.sizeBytes <= 0L) return null
        return StoredDownload(file, request)
    }

    private fun clearStoredDownload(deleteFile: Boolean) {
        if (deleteFile) preferences.getString(KEY_PATH, null)?.let { File(it).delete() }
        // clear() wipes the whole preferences file, which holds only this one record.
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "vaelon_app_update"
        private const val UPDATE_DIRECTORY = "updates"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val MAX_APK_SIZE_BYTES = 250L * 1024L * 1024L
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val MAX_REDIRECTS = 3

        private const val KEY_PATH = "path"
        private const val KEY_URL = "url"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_CERTIFICATE = "certificate"
        private const val KEY_PACKAGE = "package"
        private const val KEY_VERSION_NAME = "version_name"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_SIZE = "size"
    }

    override fun handleOnDestroy() {
        // Stops the download loop at its next check; shutdownNow also interrupts the worker
        // thread.
        cancelRequested.set(true)
        executor.shutdownNow()
        super.handleOnDestroy()
    }
}

/**
 * Two uppercase hex digits per byte, so byte -1 becomes "FF", matching normalized SHA-256 strings.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    String.format("%02X", byte.toInt() and 0xFF)
}
