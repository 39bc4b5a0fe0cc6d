/*
 * Streams an update package to an output in 64 KiB chunks while computing SHA-256 and reporting
 * progress. Cancellation is checked before every read and once after the end, and a length overrun
 * fails at once; at the end the length and lowercase hex digest must both match.
 */
package com.drabevan.notes.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object UpdateDownload {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        expected: Long,
        hash: String,
        control: DownloadControl,
        report: (DownloadProgress) -> Unit
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        report(DownloadProgress(0, expected))
        while (true) {
            control.checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Checked before writing, so the chunk that crosses the limit is never written.
            check(total <= expected) { "安装包长度不匹配" }
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            report(DownloadProgress(total, expected))
        }
        control.checkActive()
        // The finished report goes out before verification, so it does not mean the package
        // passed.
        report(DownloadProgress(total, expected, true))
        // Each byte becomes two lowercase hex digits, e.g. 10 gives "0a", so hash must be
        // lowercase.
        check(total == expected && digest.digest().joinToString("") { byte -> "%02x".format(byte) } == hash) {
            "APK完整性校验失败"
        }
    }
}
