/*
 * Sends JSON requests, image uploads and image downloads over HttpURLConnection. Each call reads
 * debugBase afresh to pick its base URL and sends a bearer token when one is given. request
 * returns the parsed reply or throws CloudFailure. upload picks a content type from the file
 * header before streaming the file. download writes to a .part file while hashing it and moves the
 * file into place only after the size and SHA-256 checks pass. Each method opens its own
 * connection and disconnects it in finally.
 */
package com.drabevan.notes.core

import com.drabevan.notes.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * All calls go to debugBase when it is set, else to BASE, and never follow redirects, so any 3xx
 * reply ends in a CloudFailure.
 */
object CloudApi {
    const val BASE = "https://cloud.example/api/v1"

    // 仅调试构建可写入；为空时调用走 BASE
    internal var debugBase: String? = null
        set(value) { check(BuildConfig.DEBUG); field = value }

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        // path is appended as is, so "/notes" gives ".../api/v1/notes" while "notes" would give
        // ".../api/v1notes".
        val url = URL((debugBase ?: BASE) + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            requestMethod = method
            instanceFollowRedirects = false
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body connects, so every request property must already be set above;
                // toByteArray() encodes as UTF-8.
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream may be null and a body may be empty or not JSON; both end as an empty
            // JSONObject, so a 2xx reply with such a body returns {}.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // Without detail, code is "NETWORK" and the message includes the status; if detail
                // lacks a key, optString yields "" for it.
                val detail = json.optJSONObject("detail")
                throw CloudFailure(
                    status,
                    detail?.optString("code") ?: "NETWORK",
                    detail?.optString("message") ?: "请求失败（$status）",
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    fun upload(file: File, token: String): JSONObject {
        // 读取最多 12 字节文件头，用于识别图片类型
        val head = file.inputStream().use { input ->
            val bytes = ByteArray(12)
            // read may return fewer bytes than asked, so it loops until 12 bytes or end of file; a
            // 5-byte file gives a 5-byte head.
            var count = 0
            while (count < 12) {
                val read = input.read(bytes, count, 12 - count)
                if (read < 0) break
                count += read
            }
            bytes.copyOf(count)
        }
        val contentType = when {
            // take(8) on a shorter head returns fewer elements, so the comparison fails without a
            // separate size check.
            head.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10).map { it.toByte() } -> "image/png"
            head.size >= 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            // Requires at least 3 bytes, though only the first two are compared.
            head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "image/jpeg"
            else -> throw CloudFailure(422, "IMAGE_TYPE", "图片格式不支持")
        }
        val connection = (URL("${debugBase ?: BASE}/attachments").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000; requestMethod = "POST"; instanceFollowRedirects = false; doOutput = true
            setRequestProperty("Content-Type", contentType); setRequestProperty("Authorization", "Bearer $token")
            // The declared length comes from file.length() here, so the file must not change size
            // before the copy below.
            setFixedLengthStreamingMode(file.length())
        }
        try {
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            // The error body is not read; every non-2xx reply gets the same code and message.
            if (connection.responseCode !in 200..299) throw CloudFailure(connection.responseCode, "ATTACHMENT", "图片上传失败，请检查网络或配额")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }

    fun download(id: String, file: File, token: String) {
        val connection = (URL("${debugBase ?: BASE}/attachments/$id").openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 30_000; instanceFollowRedirects = false; setRequestProperty("Authorization", "Bearer $token") }
        // The .part file sits in the target's directory, so renameTo moves it within one
        // directory.
        val temporary = File(file.parentFile, "${file.name}.part")
        try {
            // Only exactly 200 is accepted; 204 or 206 also fail.
            if (connection.responseCode != 200) throw CloudFailure(connection.responseCode, "ATTACHMENT", "图片下载失败")
            val digest = MessageDigest.getInstance("SHA-256")
            FileOutputStream(temporary).use { output -> connection.inputStream.use { input ->
                val buffer = ByteArray(8192); var total = 0L
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    total += read
                    // The cap is 20 × 1024 × 1024 = 20,971,520 bytes, checked after each chunk;
                    // exceeding it throws IllegalStateException, not CloudFailure.
                    check(total <= 20L * 1024 * 1024) { "图片超过大小上限" }
                    digest.update(buffer, 0, read); output.write(buffer, 0, read)
                }
            } }
            // Produces 64 lowercase hex characters, compared exactly, so a missing or uppercase
            // header fails the check.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            if (hash != connection.getHeaderField("X-Content-SHA256")) error("图片校验失败")
            // After a successful rename, the delete in finally finds no .part file; on any failure
            // it removes the partial file.
            check(temporary.renameTo(file)) { "图片保存失败" }
        } finally { temporary.delete(); connection.disconnect() }
    }
}
