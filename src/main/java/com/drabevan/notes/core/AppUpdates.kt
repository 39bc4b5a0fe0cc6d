/*
 * Finds the newest stable release on the update service and downloads its APK into the app cache,
 * then checks the file before handing it back. latest returns the release JSON that download
 * expects, so download is normally called with its result. download writes to a temporary file,
 * has UpdateDownload.copy check the size and SHA-256 while copying, then reads the archive's
 * package name, version and signer. Only when every check passes is the file renamed to its final
 * name, and older APKs in the cache folder are removed. DownloadControl is shared across the
 * transfer so cancellation is checked between steps.
 */
package com.drabevan.notes.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object AppUpdates {
    /**
     * Lowercase hex SHA-256 of a signing certificate; both the release metadata and the downloaded
     * APK's single signer must match it.
     */
    private const val CERT = "fb6a02b06ff6432bbb3d6ab7fc79be432e3b91cbe1f2d05c9c280b7cedf2b4f0"

    // Installed and server-advertised versions use the signed Android versionCode.
    fun installedCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28, so older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    fun latest(store: PreviewStore): JSONObject? = AccountRequests.authorized(store, store.account) { token ->
        CloudApi.request("/releases/latest?channel=stable", token = token).optJSONObject("release")
    }

    fun download(
        store: PreviewStore,
        release: JSONObject,
        control: DownloadControl = DownloadControl(),
        report: (DownloadProgress) -> Unit = {}
    ): File {
        val account = store.account
        val id = release.getString("id")
        // The id goes into the download URL, so only 36 characters of lowercase hex and hyphens
        // are accepted.
        require(Regex("[a-f0-9-]{36}").matches(id))
        val expectedBytes = release.getLong("bytes")
        // The declared size must be between 1,024 bytes and 64 MiB (67,108,864 bytes).
        if (
            expectedBytes !in 1024..(64 * 1024 * 1024) ||
            release.getString("certificateSha256") != CERT
        ) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val directory = File(store.context.cacheDir, "updates").apply { mkdirs() }
        val target = File(directory, "lumi-${release.getInt("versionCode")}.apk")
        // The temporary file sits in the same folder as the target, so the rename at the end stays
        // within one directory.
        val staged = File.createTempFile("download-", ".incoming", directory)
        try {
            AccountRequests.authorized(store, account) { token ->
                val connection = (URL(
                    "${CloudApi.debugBase ?: "https://updates.example/api/v1"}/releases/$id/apk"
                ).openConnection() as HttpURLConnection).apply {
                    // A redirect comes back as a 3xx code and fails the 200 check below instead of
                    // being followed.
                    instanceFollowRedirects = false
                    connectTimeout = 10_000
                    readTimeout = 30_000
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try {
                    control.attach(connection)
                    if (connection.responseCode == 401) {
                        throw CloudFailure(401, "SESSION_EXPIRED", "会话已过期")
                    }
                    if (connection.responseCode != 200) {
                        throw IllegalStateException("版本下载失败，请重新检查更新")
                    }
                    connection.inputStream.use { input ->
                        FileOutputStream(staged).use { output ->
                            UpdateDownload.copy(
                                input,
                                output,
                                expectedBytes,
                                release.getString("sha256"),
                                control,
                                report
                            )
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // If the signed-in account changed during the transfer, the file is discarded.
            if (store.account != account) error("账号已切换，请重新检查更新")
            control.checkActive()
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val archive = store.context.packageManager.getPackageArchiveInfo(staged.path, flags)
                ?: throw IllegalArgumentException("无效APK")
            val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archive.versionCode.toLong()
            }
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                archive.signatures
            }
            // The archive must carry this app's package name and the advertised versionCode, and
            // it must be newer than the installed app. For example, with 41 installed, a release
            // with code 42 passes, while 41 is rejected.
            if (
                archive.packageName != store.context.packageName ||
                archiveCode != release.getLong("versionCode") ||
                archiveCode <= installedCode(store.context)
            ) {
                error("版本或包名不匹配")
            }
            // singleOrNull fails when the APK has no signer or more than one.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(signers?.singleOrNull()?.toByteArray() ?: error("签名证书不匹配"))
                .joinToString("") { "%02x".format(it) }
            if (digest != CERT) error("签名证书不匹配")
            control.checkActive()
            if (!staged.renameTo(target)) error("无法保存APK")
            // Only the file just saved stays; every other .apk in the folder is deleted.
            directory.listFiles()?.filter { it != target && it.extension == "apk" }?.forEach { it.delete() }
            return target
        } finally {
            // Runs on every exit. After a successful rename nothing is left at the staged path, so
            // this only removes files from failed attempts.
            staged.delete()
        }
    }
}
