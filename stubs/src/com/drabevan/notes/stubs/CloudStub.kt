/*
 * STAND-IN for the app's own cloud server at CloudApi.BASE, which can't be had here. A small
 * working server on 127.0.0.1 (JDK HttpServer + org.json), all state in memory: accounts with
 * PBKDF2-hashed passwords, access tokens that expire and rotate through refresh tokens, the sync
 * store (revisions, per-account change cursor), image attachments served with X-Content-SHA256,
 * the end-to-end encrypted private vault (epochs, item revisions, PRIVATE_CONFLICT), releases with
 * their APK, and emailed codes for password reset and recovery-email binding. The mail is kept for
 * lastMail(to) and written to <lumi.mailbox, default target/cloud-mail>/<to>.txt. Errors answer
 * {"detail":{"code","message"}} with the HTTP status. start() points the app at it by writing
 * CloudApi's debugBase field directly (its setter refuses outside debug builds).
 */
package com.drabevan.notes.stubs

import com.drabevan.notes.core.CloudApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves an in-memory imitation of the app's cloud API over loopback HTTP. Requests reach handle,
 * which reads the body and then calls route while holding the shared lock, so all account, session
 * and challenge state changes one request at a time. route picks a handler by method and path. A
 * Failure becomes its own status and code, and any other exception becomes 422 VALIDATION. Sync
 * and vault writes are accepted only when base_revision equals the stored revision, which starts
 * at 0. Each accepted write is removed and re-inserted with the next sequence, so the linked maps
 * stay in change order for cursor paging.
 */
object CloudStub {
    private const val PREFIX = "/api/v1"
    private const val ACCESS_TTL = 15 * 60 * 1000L
    private const val CODE_TTL = 10 * 60 * 1000L
    private const val PAGE = 100
    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null
    private var base = ""

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Account(val id: String, val username: String, var salt: ByteArray, var hash: ByteArray) {
        var email: String? = null
        val items = linkedMapOf<String, JSONObject>()
        val operations = mutableMapOf<String, Int>()
        var sequence = 0L
        val attachments = mutableMapOf<String, ByteArray>()
        var vault: JSONObject? = null
        var recoveryKey = ""
        val vaultItems = linkedMapOf<String, JSONObject>()
        val vaultOperations = mutableMapOf<String, Int>()
        var vaultSequence = 0L
    }
    private class Session(val account: Account, var access: String, var refresh: String, var expires: Long)
    private class Challenge(val account: Account?, val purpose: String, val email: String?, val code: String, val expires: Long)
    private class Release(val json: JSONObject, val apk: ByteArray)

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val mails = mutableMapOf<String, String>()
    private val releases = mutableListOf<Release>()

    /** Starts once on 127.0.0.1, points CloudApi at it and returns the base URL. */
    fun start(): String = synchronized(lock) {
        if (server == null) {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.createContext("/") { exchange -> handle(exchange) }
            http.start()
            server = http
            base = "http://127.0.0.1:${http.address.port}$PREFIX"
        }
        CloudApi::class.java.getDeclaredField("debugBase").apply { isAccessible = true }.set(null, base)
        base
    }

    /** Wipes every account, session, mail and release. */
    fun reset() = synchronized(lock) {
        accounts.clear(); sessions.clear(); challenges.clear(); mails.clear(); releases.clear()
    }

    /** The code in the last mail sent to this address, or null. */
    fun lastMail(to: String): String? = synchronized(lock) { mails[to] }

    /** Makes every access token stale, so the next authorized call answers 401 and must refresh. */
    fun expireTokens() = synchronized(lock) { sessions.forEach { it.expires = 0 } }

    /** Publishes a stable release whose APK the server then serves; returns the release object. */
    fun publishRelease(apk: ByteArray, versionCode: Long, versionName: String, certificateSha256: String, notes: String = ""): JSONObject = synchronized(lock) {
        val json = JSONObject().put("id", UUID.randomUUID().toString()).put("versionCode", versionCode).put("versionName", versionName)
            .put("notes", notes).put("bytes", apk.size.toLong()).put("sha256", hex(sha256(apk))).put("certificateSha256", certificateSha256)
        releases += Release(json, apk)
        JSONObject(json.toString())
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.removePrefix(PREFIX)
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val bytes = exchange.requestBody.readBytes()
            synchronized(lock) { route(exchange.requestMethod, path, query, exchange, bytes) }
        } catch (failure: Failure) {
            Reply(failure.status, error(failure.code, failure.message ?: ""))
        } catch (failure: Exception) {
            Reply(422, error("VALIDATION", "请求格式不正确"))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun error(code: String, message: String) = JSONObject().put("detail", JSONObject().put("code", code).put("message", message)).toString().toByteArray()
    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())

    private fun route(method: String, path: String, query: Map<String, String>, exchange: HttpExchange, bytes: ByteArray): Reply {
        fun body() = if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8))
        fun session() = authorize(exchange)
        val parts = path.trim('/').split("/")
        return when {
            method == "POST" && path == "/auth/register" -> register(body())
            method == "POST" && path == "/auth/login" -> login(body())
            method == "POST" && path == "/auth/refresh" -> refresh(body())
            method == "POST" && path == "/auth/logout" -> { sessions.remove(session()); ok(JSONObject().put("ok", true)) }
            method == "POST" && path == "/auth/change-password" -> changePassword(session(), body())
            method == "GET" && path == "/auth/recovery-email" -> session().account.let { ok(JSONObject().put("email", it.email ?: JSONObject.NULL).put("verified", it.email != null)) }
            method == "POST" && path == "/auth/recovery-email/request" -> requestBinding(session().account, body())
            method == "POST" && path == "/auth/recovery-email/verify" -> verifyBinding(session().account, body())
            method == "POST" && path == "/auth/password-reset/request" -> requestReset(body())
            method == "POST" && path == "/auth/password-reset/confirm" -> confirmReset(body())
            method == "GET" && path == "/releases/latest" -> { session(); ok(JSONObject().put("release", releases.filter { query["channel"] == "stable" }.maxByOrNull { it.json.getLong("versionCode") }?.json ?: JSONObject.NULL)) }
            method == "GET" && parts.size == 3 && parts[0] == "releases" && parts[2] == "apk" -> { session(); Reply(200, (releases.firstOrNull { it.json.getString("id") == parts[1] } ?: throw Failure(404, "NOT_FOUND", "版本不存在")).apk, "application/vnd.android.package-archive") }
            method == "POST" && path == "/attachments" -> attach(session().account, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), bytes)
            method == "GET" && parts.size == 2 && parts[0] == "attachments" -> (session().account.attachments[parts[1]] ?: throw Failure(404, "NOT_FOUND", "图片不存在")).let { Reply(200, it, "application/octet-stream", mapOf("X-Content-SHA256" to hex(sha256(it)))) }
            method == "POST" && path == "/sync/push" -> push(session().account, body())
            method == "GET" && path == "/sync/changes" -> changes(session().account, query["after"]?.toLong() ?: 0)
            method == "GET" && parts.size == 4 && parts[0] == "sync" && parts[1] == "items" -> ok(session().account.items["${parts[2]}:${parts[3]}"]?.let(::syncItem) ?: throw Failure(404, "NOT_FOUND", "内容不存在"))
            parts[0] == "private-vault" -> vault(method, parts.drop(1), query, session().account, body())
            else -> throw Failure(404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun hash(password: String, salt: ByteArray) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    private fun matches(account: Account, password: String) = MessageDigest.isEqual(hash(password, account.salt), account.hash)
    private fun setPassword(account: Account, password: String) {
        if (password.length !in 12..128 || password.none(Char::isLetter) || password.none(Char::isDigit)) throw Failure(422, "PASSWORD_WEAK", "密码需12–128字符，包含英文字母和数字")
        account.salt = ByteArray(16).also(random::nextBytes); account.hash = hash(password, account.salt)
    }
    private fun checkPassword(account: Account, password: String) { if (!matches(account, password)) throw Failure(403, "PASSWORD_INCORRECT", "当前密码不正确") }

    private fun authorize(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return sessions.firstOrNull { it.access == token && it.expires > System.currentTimeMillis() } ?: throw Failure(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
    }

    private fun open(account: Account): Reply {
        val session = Session(account, token(), token(), System.currentTimeMillis() + ACCESS_TTL).also { sessions += it }
        return ok(JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
            .put("account", JSONObject().put("id", account.id).put("username", account.username)).put("must_change_password", false))
    }

    private fun register(body: JSONObject): Reply {
        val username = body.getString("username").trim()
        if (username.length !in 3..24) throw Failure(422, "USERNAME_INVALID", "用户名需3–24字符")
        if (accounts.any { it.username.equals(username, ignoreCase = true) }) throw Failure(409, "USERNAME_TAKEN", "用户名已被使用")
        val account = Account(UUID.randomUUID().toString(), username, ByteArray(0), ByteArray(0))
        setPassword(account, body.getString("password"))
        accounts += account
        return open(account)
    }

    private fun login(body: JSONObject): Reply {
        val account = accounts.firstOrNull { it.username.equals(body.getString("username").trim(), ignoreCase = true) }
        if (account == null || !matches(account, body.getString("password"))) throw Failure(401, "INVALID_CREDENTIALS", "用户名或密码不正确")
        return open(account)
    }

    /** Rotates both tokens; the old refresh token stops working. */
    private fun refresh(body: JSONObject): Reply {
        val session = sessions.firstOrNull { it.refresh == body.getString("refresh_token") } ?: throw Failure(401, "REFRESH_INVALID", "登录已过期，请重新登录")
        session.access = token(); session.refresh = token(); session.expires = System.currentTimeMillis() + ACCESS_TTL
        return ok(JSONObject().put("access_token", session.access).put("refresh_token", session.refresh))
    }

    /** Other sessions of the account are signed out; this one stays. */
    private fun changePassword(session: Session, body: JSONObject): Reply {
        checkPassword(session.account, body.getString("current_password"))
        setPassword(session.account, body.getString("new_password"))
        sessions.removeAll { it.account == session.account && it != session }
        return ok(JSONObject().put("ok", true))
    }

    private fun mail(to: String, code: String) {
        mails[to] = code
        val box = File(System.getProperty("lumi.mailbox") ?: "target/cloud-mail").apply { mkdirs() }
        File(box, "$to.txt").writeText("To: $to\nSubject: 启明便签验证码\n\n验证码：$code（10分钟内有效）\n")
    }

    private fun challenge(account: Account?, purpose: String, email: String?): Reply {
        val code = "%06d".format(random.nextInt(1_000_000))
        val id = UUID.randomUUID().toString()
        challenges[id] = Challenge(account, purpose, email, code, System.currentTimeMillis() + CODE_TTL)
        if (account != null && email != null) mail(email, code)
        return ok(JSONObject().put("challenge", id).put("retry_after", 60).put("message", "如果账号已绑定找回邮箱，验证码已发送到该邮箱"))
    }

    /** Consumes the challenge when its code matches. */
    private fun redeem(body: JSONObject, purpose: String): Challenge {
        val challenge = challenges[body.getString("challenge")]?.takeIf { it.purpose == purpose && it.account != null }
        if (challenge == null || challenge.code != body.getString("code")) throw Failure(400, "CODE_INVALID", "验证码不正确")
        challenges.remove(body.getString("challenge"))
        if (challenge.expires < System.currentTimeMillis()) throw Failure(400, "CODE_EXPIRED", "验证码已过期，请重新获取")
        return challenge
    }

    private fun requestBinding(account: Account, body: JSONObject): Reply {
        checkPassword(account, body.getString("password"))
        val email = body.getString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Failure(422, "EMAIL_INVALID", "邮箱地址不正确")
        if (accounts.any { it != account && it.email.equals(email, ignoreCase = true) }) throw Failure(409, "EMAIL_TAKEN", "该邮箱已绑定其他账号")
        return challenge(account, "bind", email)
    }

    private fun verifyBinding(account: Account, body: JSONObject): Reply {
        val challenge = redeem(body, "bind")
        if (challenge.account != account) throw Failure(400, "CODE_INVALID", "验证码不正确")
        account.email = challenge.email
        return ok(JSONObject().put("email", account.email).put("verified", true))
    }

    /** Answers alike whether or not the identifier has a verified email, so accounts can't be probed. */
    private fun requestReset(body: JSONObject): Reply {
        val identifier = body.getString("identifier").trim()
        val account = accounts.firstOrNull { it.username.equals(identifier, ignoreCase = true) || it.email.equals(identifier, ignoreCase = true) }
        return challenge(account?.takeIf { it.email != null }, "reset", account?.email)
    }

    /** Sets the new password and signs every session of the account out. */
    private fun confirmReset(body: JSONObject): Reply {
        val account = checkNotNull(redeem(body, "reset").account)
        setPassword(account, body.getString("new_password"))
        sessions.removeAll { it.account == account }
        return ok(JSONObject().put("ok", true))
    }

    private fun attach(account: Account, type: String, bytes: ByteArray): Reply {
        if (type !in listOf("image/png", "image/jpeg", "image/webp")) throw Failure(415, "IMAGE_TYPE", "图片格式不支持")
        if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) throw Failure(413, "ATTACHMENT_SIZE", "图片大小超出限制")
        val id = UUID.randomUUID().toString()
        account.attachments[id] = bytes
        return ok(JSONObject().put("id", id).put("sha256", hex(sha256(bytes))).put("bytes", bytes.size))
    }

    private fun syncItem(item: JSONObject) = JSONObject(item.toString()).apply { remove("sequence") }

    /** Applies one operation when its base revision is the stored one; a replayed operation id gets its first answer. */
    private fun push(account: Account, body: JSONObject): Reply {
        val operation = body.getString("operation_id")
        account.operations[operation]?.let { return ok(JSONObject().put("revision", it)) }
        val kind = body.getString("kind")
        if (kind !in listOf("note", "todo", "folder")) throw Failure(422, "VALIDATION", "未知的内容类型")
        val id = body.getString("id")
        val current = account.items["$kind:$id"]
        if ((current?.getInt("revision") ?: 0) != body.getInt("base_revision")) throw Failure(409, "SYNC_CONFLICT", "云端已有更新的版本")
        val media = body.optJSONObject("media") ?: JSONObject()
        media.keys().forEach { if (media.getString(it) !in account.attachments) throw Failure(422, "ATTACHMENT_MISSING", "图片尚未上传") }
        val revision = body.getInt("base_revision") + 1
        account.items.remove("$kind:$id")
        account.items["$kind:$id"] = JSONObject().put("kind", kind).put("id", id).put("revision", revision).put("deleted", body.optBoolean("deleted"))
            .put("payload", body.getJSONObject("payload")).put("media", media).put("sequence", ++account.sequence)
        account.operations[operation] = revision
        return ok(JSONObject().put("revision", revision))
    }

    /** Items are kept in the order of their last change, so a page is everything after the cursor. */
    private fun changes(account: Account, after: Long): Reply {
        val later = account.items.values.filter { it.getLong("sequence") > after }
        val page = later.take(PAGE)
        return ok(JSONObject().put("items", JSONArray(page.map(::syncItem))).put("cursor", page.lastOrNull()?.getLong("sequence") ?: after).put("more", later.size > PAGE))
    }

    private fun vault(method: String, parts: List<String>, query: Map<String, String>, account: Account, body: JSONObject): Reply {
        val vault = account.vault
        if (method == "POST" && parts == listOf("setup")) {
            if (vault != null) throw Failure(409, "PRIVATE_EXISTS", "私密空间已开启")
            account.recoveryKey = body.getString("recovery_key")
            account.vault = JSONObject().put("epoch", 1).put("metadata", body.getJSONObject("metadata"))
            return ok(account.vault!!)
        }
        if (vault == null) throw Failure(404, "PRIVATE_NOT_ENABLED", "私密空间未开启")
        val epoch = vault.getInt("epoch")
        return when {
            method == "GET" && parts.isEmpty() -> ok(vault)
            method == "POST" && parts == listOf("recover") -> { checkPassword(account, body.getString("password")); ok(JSONObject().put("recovery_key", account.recoveryKey).put("epoch", epoch)) }
            method == "POST" && parts == listOf("reset") -> {
                checkPassword(account, body.getString("password"))
                if (body.getInt("epoch") != epoch) throw Failure(409, "PRIVATE_EPOCH", "私密密码已变更，请重试")
                account.vault = JSONObject().put("epoch", epoch + 1).put("metadata", body.getJSONObject("metadata"))
                ok(account.vault!!)
            }
            method == "GET" && parts == listOf("items") -> {
                val after = query["after"]?.toLong() ?: 0
                val later = account.vaultItems.values.filter { it.getLong("sequence") > after }
                val page = later.take(PAGE)
                ok(JSONObject().put("epoch", epoch).put("items", JSONArray(page.map { JSONObject().put("id", it.getString("id")).put("kind", it.getString("kind")).put("revision", it.getInt("revision")).put("deleted", it.getInt("deleted")) }))
                    .put("cursor", page.lastOrNull()?.getLong("sequence") ?: after).put("more", later.size > PAGE))
            }
            method == "GET" && parts.size == 2 && parts[0] == "items" -> ok(account.vaultItems[parts[1]]?.let(::syncItem) ?: throw Failure(404, "NOT_FOUND", "内容不存在"))
            method == "PUT" && parts.size == 2 && parts[0] == "items" -> {
                val id = UUID.fromString(parts[1]).toString()
                if (body.getInt("epoch") != epoch) throw Failure(409, "PRIVATE_EPOCH", "私密密码已变更，请重新解锁")
                val operation = body.getString("operation")
                account.vaultOperations[operation]?.let { return ok(JSONObject().put("revision", it)) }
                val current = account.vaultItems[id]
                if ((current?.getInt("revision") ?: 0) != body.getInt("base_revision")) throw Failure(409, "PRIVATE_CONFLICT", "私密内容在其他设备上已更新")
                val revision = body.getInt("base_revision") + 1
                account.vaultItems.remove(id)
                account.vaultItems[id] = JSONObject().put("id", id).put("kind", body.getString("kind")).put("blob", body.getString("blob")).put("revision", revision)
                    .put("deleted", if (body.optBoolean("deleted")) 1 else 0).put("sequence", ++account.vaultSequence)
                account.vaultOperations[operation] = revision
                ok(JSONObject().put("revision", revision))
            }
            else -> throw Failure(404, "NOT_FOUND", "接口不存在")
        }
    }
}
