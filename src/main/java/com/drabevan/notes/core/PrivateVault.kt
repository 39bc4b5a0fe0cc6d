/*
 * Keeps one account's private notes encrypted in a per-owner SQLite database and media directory,
 * and syncs them with the server's private-vault endpoints. Setup, unlock and reset each obtain a
 * random 32-byte content key and hand it to accept, which copies it, decrypts live notes through
 * reload and marks the vault unlocked; lock wipes the key and advances sessionGeneration, so work
 * that captured an older generation fails in accept. Local state is guarded by gate, while sync
 * holds syncGate and takes gate only around local reads and writes, leaving network calls outside
 * it. Every local edit marks its row dirty with a fresh operation id; sync pushes those rows,
 * clears dirty only if the operation still matches, then pages in server changes for rows that are
 * clean and not being edited.
 */
package com.drabevan.notes.core

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Independent client vault. Owns an isolated account database and sync state. */
class PrivateVault private constructor(val store: PreviewStore, val owner: String) {
    /**
     * Run by lock only when the vault was unlocked and lock is on the main looper; lock clears it
     * afterwards in every case, so it must be assigned again for each session.
     */
    @Volatile var beforeLock: (() -> Unit)? = null

    /**
     * Guards the database, key, notes, editingId and sessionGeneration; PrivateImageWrite also
     * locks it from outside the instance.
     */
    private val gate = Any()
    /** Serializes sync cycles (push, pull, reload) of this vault. */
    private val syncGate = Any()
    /**
     * Holds values_private settings (metadata, cursor, failures, blockedUntil) and the items rows.
     */
    private val db: SQLiteDatabase
    /**
     * One encrypted file per media item; the matching items row stores only the binding written by
     * put.
     */
    private val mediaDirectory: File
    /**
     * Its value carries no meaning beyond changing, so collectors of changes know to re-read the
     * vault.
     */
    private val updates = MutableStateFlow(0L)
    val changes: StateFlow<Long> = updates
    @Volatile var unlocked = false
        private set(value) { field = value; publish() }
    @Volatile var notes: List<Note> = emptyList()
        private set(value) { field = value; publish() }
    @Volatile var status: String = "已保存到本机"
        private set(value) { field = value; publish() }
    /**
     * The 32-byte content key while unlocked; zero-filled before it is dropped in accept and lock.
     */
    private var key: ByteArray? = null
    /**
     * Advanced on every lock. Example: setup reads 3, the user locks during the network call (now
     * 4), and accept(content, 3) throws.
     */
    private var sessionGeneration = 0L
    /** Active editor suppresses pull replacement to avoid silently discarding local keystrokes. */
    private var editingId: String? = null

    /**
     * CREATE TABLE IF NOT EXISTS makes reopening idempotent. In items, revision is the server
     * revision, dirty=1 means a push is pending, operation identifies the latest local write and
     * deleted marks tombstones.
     */
    init {
        val file = store.context.getDatabasePath("private-$owner.db")
        file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        mediaDirectory = File(store.context.filesDir, "private-media-$owner").also { it.mkdirs() }
        db.execSQL("CREATE TABLE IF NOT EXISTS values_private(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS items(id TEXT PRIMARY KEY,kind TEXT NOT NULL,blob TEXT NOT NULL,revision INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 1,operation TEXT NOT NULL,deleted INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Each setter of unlocked, notes and status calls this, so one lock call emits several
     * increments.
     */
    private fun publish() { updates.value += 1 }

    /**
     * Only one id is protected at a time; a second call replaces the first.
     */
    fun beginEdit(id: String) = synchronized(gate) {
        check(unlocked); editingId = id
    }
    /**
     * A mismatched id is ignored, so a stale end does not lift another editor's protection.
     * Resetting cursor to 0 makes the next sync page from the start, reconsidering changes skipped
     * while editing.
     */
    fun endEdit(id: String) = synchronized(gate) {
        if (editingId == id) {
            editingId = null
            value("cursor", "0")
            SyncEngine.schedule(store.context)
        }
    }
    fun generation() = synchronized(gate) { sessionGeneration }

    /**
     * True once server metadata has been cached locally by refreshMetadata, setup, reset or sync.
     */
    fun enabled() = synchronized(gate) { meta() != null }
    private fun value(name: String): String? = db.rawQuery("SELECT v FROM values_private WHERE k=?", arrayOf(name)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    /**
     * Replaces any existing row for the key and returns the insert's row id.
     */
    private fun value(name: String, data: String): Long = db.insertWithOnConflict("values_private", null, ContentValues().also { it.put("k", name); it.put("v", data) }, SQLiteDatabase.CONFLICT_REPLACE)
    private fun meta() = value("metadata")?.let(::JSONObject)

    /**
     * An empty path fetches the vault metadata itself; every call is authorized for owner, not for
     * the current store account.
     */
    fun request(path: String = "", method: String = "GET", body: JSONObject? = null): JSONObject = AccountRequests.authorized(store, owner) { CloudApi.request("/private-vault$path", method, body, it) }
    /**
     * When the cached epoch differs from the server's, the vault is locked and biometrics cleared
     * before the new metadata is stored; a cache without epoch reads as 0. Returns false only for
     * 404 PRIVATE_NOT_ENABLED; other cloud failures propagate.
     */
    fun refreshMetadata(): Boolean = if (owner == "guest") error("请先登录便签账号") else try {
        request().let { metadata -> synchronized(gate) { val old = meta(); if (old != null && old.optInt("epoch") != metadata.getInt("epoch")) { lock(); PrivateBiometrics.clear(this) }; value("metadata", metadata.toString()) }; true }
    } catch (error: CloudFailure) {
        if (error.status == 404 && error.code == "PRIVATE_NOT_ENABLED") false else throw error
    }

    /**
     * Length counts UTF-16 chars, 6 to 128 inclusive.
     */
    private fun passwordRule(password: String) = require(password.length in 6..128) { "私密密码需6–128位" }
    /**
     * The char copy and derived material are zero-filled in finally even when derivation or
     * encryption throws. The owner-bound purpose means the wrapped key only decrypts for this
     * owner.
     */
    private fun wrapping(password: String, content: ByteArray): JSONObject {
        passwordRule(password); val salt = PrivateCrypto.random(16); val chars = password.toCharArray()
        val material = try { PrivateCrypto.derive(chars, salt) } finally { chars.fill('\u0000') }
        try {
            return JSONObject()
                .put("salt", PrivateCrypto.encode(salt))
                .put("iterations", PrivateCrypto.ITERATIONS)
                .put("wrapped", PrivateCrypto.encrypt(material, content, "$owner:wrap"))
        } finally { material.fill(0) }
    }

    /** Random content key is wrapped by a key derived from the password and a random salt. */
    fun setup(password: String) {
        // Read before the network call so a lock during setup makes accept fail.
        val generation = generation()
        // accept rejects any key length other than 32.
        val content = PrivateCrypto.random()
        try {
            // The server response, not the sent object, is cached as metadata; meta() later reads
            // epoch and the nested metadata from it.
            val response = request("/setup", "POST", JSONObject().put("metadata", wrapping(password, content)).put("recovery_key", PrivateCrypto.encode(content)))
            // accept keeps its own copy, so zeroing content in finally does not affect the
            // session.
            synchronized(gate) { value("metadata", response.toString()); accept(content, generation) }
        } finally { content.fill(0) }
    }

    fun unlock(password: String) {
        val generation = generation()
        val metadata = synchronized(gate) {
            check(store.account == owner)
            // A missing or unparsable value counts as 0, meaning not blocked.
            val blockedUntil = value("blockedUntil")?.toLongOrNull() ?: 0L
            require(System.currentTimeMillis() >= blockedUntil) { "尝试次数过多，请稍后再试" }
            // The nested object written by wrapping; throws when no metadata is cached.
            checkNotNull(meta()).getJSONObject("metadata")
        }
        val chars = password.toCharArray()
        // Derivation runs outside gate so other vault calls are not blocked meanwhile.
        val material = try { PrivateCrypto.derive(chars, PrivateCrypto.decode(metadata.getString("salt"))) } finally { chars.fill('\u0000') }
        try {
            // Any decryption exception counts as a wrong password.
            val content = try {
                PrivateCrypto.decrypt(material, metadata.getString("wrapped"), "$owner:wrap")
            } catch (_: Exception) {
                synchronized(gate) {
                    // Count 5 blocks for 30 s, 6 for 60 s, and 14 or more for the 300 s cap; the
                    // count only resets after a successful unlock.
                    val count = (value("failures")?.toIntOrNull() ?: 0) + 1
                    value("failures", count.toString())
                    if (count >= 5) value("blockedUntil", (System.currentTimeMillis() + minOf(300_000L, 30_000L * (count - 4))).toString())
                }
                throw PrivateAuthFailure("私密密码不正确")
            }
            try {
                synchronized(gate) {
                    // Metadata was read outside gate; if a reset or refresh replaced it meanwhile,
                    // the key just unwrapped belongs to an old password and is refused.
                    check(metadata.toString() == meta()?.getJSONObject("metadata")?.toString()) { "密码已变更，请重试" }
                    accept(content, generation)
                    // Counters are cleared only after accept succeeded.
                    value("failures", "0"); value("blockedUntil", "0")
                }
            } finally { content.fill(0) }
        } finally { material.fill(0) }
    }

    /** Rewraps the recovered content key under a new password. */
    fun reset(accountPassword: String, newPassword: String) {
        val generation = generation()
        passwordRule(newPassword)
        // The account password buys the recovery key and current epoch from the server.
        val grant = request("/recover", "POST", JSONObject().put("password", accountPassword))
        val recoveryContent = PrivateCrypto.decode(grant.getString("recovery_key"))
        try {
            // The grant's epoch is sent back with the account password alongside the newly wrapped
            // key.
            val metadata = JSONObject().put("password", accountPassword).put("epoch", grant.getInt("epoch")).put("metadata", wrapping(newPassword, recoveryContent))
            val response = request("/reset", "POST", metadata)
            // Checks the generation here as well as in accept; biometrics are cleared because
            // their stored wrap belongs to the old password.
            synchronized(gate) { check(generation == sessionGeneration); PrivateBiometrics.clear(this); value("metadata", response.toString()); accept(recoveryContent, generation) }
        } finally { recoveryContent.fill(0) }
    }

    /** Keeps a separate defensive buffer alive for the whole unlocked session. */
    fun accept(content: ByteArray, expectedGeneration: Long = generation()) = synchronized(gate) {
        // Fails when a lock happened since the caller read the generation.
        check(sessionGeneration == expectedGeneration) { "私密空间已退出，请重新验证" }
        require(content.size == 32)
        check(store.account == owner)
        // Copies so the caller can zero its buffer; the previous key is zeroed first.
        key?.fill(0); key = content.copyOf()
        // If reload throws on any note, the vault returns to locked with no key and the error is
        // rethrown.
        try { reload(); unlocked = true } catch (error: Exception) { key?.fill(0); key = null; notes = emptyList(); unlocked = false; throw error }
    }
    /** Returns an independent snapshot of the active content key. */
    fun contentKey(): ByteArray = synchronized(gate) { check(unlocked); checkNotNull(key).copyOf() }
    /**
     * Throws when no metadata is cached.
     */
    fun epoch() = synchronized(gate) { checkNotNull(meta()).getInt("epoch") }

    /**
     * Returns the generation that was current before this call, since the postfix increment yields
     * the old value.
     */
    fun lock(): Long = synchronized(gate) {
        // Locking may happen off the main thread; beforeLock is only invoked on Main.
        if (unlocked && Looper.myLooper() == Looper.getMainLooper()) beforeLock?.invoke()
        beforeLock = null
        // Runs even when already locked, so every call advances the generation.
        unlocked = false; key?.fill(0); key = null; notes = emptyList(); sessionGeneration++
    }

    /**
     * Binds ciphertext to owner, kind and id, so a blob moved under another id fails to decrypt.
     */
    private fun purpose(kind: String, id: String) = "$owner:$kind:$id"
    /**
     * metadataOnly selects an empty string in place of blob so ciphertexts are not loaded; dirty
     * limits to dirty=1 rows.
     */
    private fun rows(dirty: Boolean = false, metadataOnly: Boolean = false) = db.rawQuery(
        "SELECT id,kind,${if (metadataOnly) "''" else "blob"},revision,dirty,operation,deleted FROM items${if (dirty) " WHERE dirty=1" else ""}",
        null,
    ).use { c -> buildList { while (c.moveToNext()) add(JSONObject().put("id", c.getString(0)).put("kind", c.getString(1)).put("blob", c.getString(2)).put("revision", c.getInt(3)).put("dirty", c.getInt(4)).put("operation", c.getString(5)).put("deleted", c.getInt(6))) } }
    /**
     * Blob may be a media file binding; materialize resolves it.
     */
    private fun row(id: String) = db.rawQuery("SELECT id,kind,blob,revision,dirty,operation,deleted FROM items WHERE id=?", arrayOf(id)).use { c -> if (!c.moveToFirst()) null else JSONObject().put("id", c.getString(0)).put("kind", c.getString(1)).put("blob", c.getString(2)).put("revision", c.getInt(3)).put("dirty", c.getInt(4)).put("operation", c.getString(5)).put("deleted", c.getInt(6)) }

    /** Large private BLOBs live in one encrypted file each; SQLite stores only an opaque binding. */
    private fun put(row: JSONObject) {
        // Non-UUID ids throw here, which also keeps media file names in UUID form.
        val id = row.getString("id"); UUID.fromString(id)
        var blob = row.getString("blob")
        // Empty blobs (tombstones) and existing bindings stay inline. Example: media id X with
        // ciphertext goes to X.enc and the column holds the binding for X.
        if (row.getString("kind") == "media" && blob.isNotEmpty() && blob != "@file:$id") {
            val file = AtomicFile(File(mediaDirectory, "$id.enc"))
            val output = file.startWrite()
            // failWrite discards the partial write, leaving any earlier file intact.
            try { output.write(blob.toByteArray(Charsets.US_ASCII)); file.finishWrite(output) }
            catch (error: Exception) { file.failWrite(output); throw error }
            blob = "@file:$id"
        }
        // Replaces the whole row; missing revision, dirty and deleted default to 0, and a missing
        // operation gets a fresh id.
        db.insertWithOnConflict("items", null, ContentValues().also { values ->
            values.put("id", id); values.put("kind", row.getString("kind")); values.put("blob", blob)
            values.put("revision", row.optInt("revision")); values.put("dirty", row.optInt("dirty"))
            values.put("operation", row.optString("operation", UUID.randomUUID().toString())); values.put("deleted", row.optInt("deleted"))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    /**
     * Deep-copies through a string so the caller's row keeps its binding; the copy carries the
     * file's ciphertext for pushing or decrypting.
     */
    private fun materialize(row: JSONObject) = JSONObject(row.toString()).also {
        val id = row.getString("id")
        if (it.getString("kind") == "media" && it.getString("blob") == "@file:$id") {
            it.put("blob", File(mediaDirectory, "$id.enc").readText(Charsets.US_ASCII))
        }
    }

    /** Decrypts live notes and tombstones those trashed more than 30 days ago. */
    private fun reload() {
        // Nothing to do while locked.
        val content = key ?: return
        // Only live notes are decrypted; media and tombstones are skipped.
        val decoded = db.rawQuery("SELECT id,blob FROM items WHERE kind='note' AND deleted=0", null).use { c ->
            buildList { while (c.moveToNext()) add(JSONObject().put("id", c.getString(0)).put("blob", c.getString(1))) }
        }.map { item ->
            val plain = PrivateCrypto.decrypt(content, item.getString("blob"), purpose("note", item.getString("id")))
            try { noteFrom(JSONObject(plain.toString(Charsets.UTF_8))) } finally { plain.fill(0) }
        }
        // An unparsable trash stamp counts as not expired. Example: trashed 31 days ago is
        // expired, 29 days is not.
        val expired = decoded.filter { it.trashAt?.let { stamp -> runCatching { Instant.parse(stamp).isBefore(Instant.now().minusSeconds(30L * 24 * 3600)) }.getOrDefault(false) } == true }
        // Tombstoned with an empty blob and a new operation so the next sync pushes the deletion.
        expired.forEach { expiredNote -> row(expiredNote.id)?.let { put(it.put("blob", "").put("dirty", 1).put("operation", UUID.randomUUID().toString()).put("deleted", 1)) } }
        if (expired.isNotEmpty()) SyncEngine.schedule(store.context)
        notes = decoded.filter { item -> expired.none { it.id == item.id } }
    }
    /**
     * Existing revision is kept so the push sends it as base_revision; new rows start at 0.
     */
    private fun write(kind: String, id: String, bytes: ByteArray) {
        check(unlocked && store.account == owner) { "私密空间已锁定" }
        val old = row(id)
        put(JSONObject().put("id", id).put("kind", kind).put("blob", PrivateCrypto.encrypt(checkNotNull(key), bytes, purpose(kind, id))).put("revision", old?.optInt("revision") ?: 0).put("dirty", 1).put("operation", UUID.randomUUID().toString()).put("deleted", 0))
        status = "已保存到本机 · 等待同步"; SyncEngine.schedule(store.context)
    }
    /** Encrypts and stores the note under the private notebook. */
    fun save(note: Note) = synchronized(gate) {
        // Folder is forced to the private notebook; the limit applies to serialized UTF-8 bytes, 1
        // MiB = 1,048,576.
        val bytes = note.copy(folder = "私密笔记").json().toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 1_048_576) { "笔记超过1MiB" }
        // reload refreshes notes with the saved version; plaintext bytes are zeroed afterwards.
        try { write("note", note.id, bytes); reload() } finally { bytes.fill(0) }
    }
    /** Reads and decrypts one private media item. */
    fun media(name: String): ByteArray = synchronized(gate) {
        check(unlocked && store.account == owner)
        // No local row means the item has not been pulled yet.
        val item = row(name) ?: error("图片尚未同步")
        require(item.getString("kind") == "media")
        PrivateCrypto.decrypt(checkNotNull(key), materialize(item).getString("blob"), purpose("media", name))
    }
    /**
     * Limit is 12 MiB = 12,582,912 bytes; returns the new media id.
     */
    fun addMedia(bytes: ByteArray) = synchronized(gate) { require(bytes.size <= 12_582_912); UUID.randomUUID().toString().also { write("media", it, bytes) } }
    fun trash(note: Note) = save(note.copy(trashAt = Instant.now().toString()))
    /**
     * Returns the note unchanged when blocks is not valid JSON. Otherwise rewrites image nodes,
     * the media array and every media path in html by simple string replacement.
     */
    private fun rewrite(note: Note, mapping: Map<String, String>): Note {
        val blocks = runCatching { JSONObject(note.blocks) }.getOrNull() ?: return note
        blocks.optJSONObject("doc")?.let { visit(mapping, it) }
        blocks.put("media", JSONArray().also { array -> blocks.optJSONArray("media")?.let { old -> for (index in 0 until old.length()) array.put(mapping[old.getString(index)] ?: old.getString(index)) } })
        var content = note.html
        mapping.forEach { (old, new) -> content = content.replace("/media/$old", "/media/$new") }
        return note.copy(html = content, blocks = blocks.toString())
    }
    /** Remaps the media id and src of every image node in the document tree. */
    private fun visit(map: Map<String, String>, node: JSONObject) {
        // Only image nodes whose media id is in the map change; recursion visits content arrays
        // depth-first.
        if (node.optString("type") == "image") node.optJSONObject("attrs")?.let { attrs -> map[attrs.optString("media")]?.let { attrs.put("media", it).put("src", "https://lumi.local/media/$it") } }
        node.optJSONArray("content")?.let { array -> for (index in 0 until array.length()) visit(map, array.getJSONObject(index)) }
    }
    /** Copies attachments into the vault, hides the plain note and deletes media no other note references. */
    fun moveIn(note: Note): Unit = synchronized(gate) {
        check(unlocked && store.account == owner)
        // Returns silently when the note is not among the store's plain notes.
        if (store.notes.none { it.id == note.id }) return
        val mapping = linkedMapOf<String, String>()
        runCatching { JSONObject(note.blocks).optJSONArray("media") }.getOrNull()?.let { references ->
            for (index in 0 until references.length()) {
                val name = references.getString(index)
                // Canonical paths reject names like ../x; the file must sit directly in the
                // store's media directory and exist.
                val file = File(store.mediaDirectory, name).canonicalFile
                check(file.parentFile == store.mediaDirectory.canonicalFile && file.isFile) { "图片尚未下载，暂不能移入私密" }
                val bytes = file.readBytes()
                // addMedia re-enters gate, which is allowed because synchronized is reentrant.
                try { mapping[name] = addMedia(bytes) } finally { bytes.fill(0) }
            }
        }
        save(rewrite(note, mapping).copy(folder = "私密笔记", trashAt = null))
        // The plain note is hidden only after the private copy is saved.
        store.concealNote(note.id)
        // An old plain media file is deleted only when no remaining plain note's blocks string
        // contains its name as a substring.
        mapping.keys.forEach { old -> if (store.notes.toList().none { item -> item.blocks.contains(old) }) File(store.mediaDirectory, old).delete() }
    }
    /** Copies every attachment out before saving the plain note, then deletes the private one. */
    fun moveOut(note: Note) = synchronized(gate) {
        check(unlocked && store.account == owner)
        val mapping = linkedMapOf<String, String>()
        runCatching { JSONObject(note.blocks).optJSONArray("media") }.getOrNull()?.let { references ->
            for (index in 0 until references.length()) {
                val old = references.getString(index)
                // Each attachment gets a fresh plain media name.
                val new = UUID.randomUUID().toString()
                // Throws when the private media row is missing locally.
                val bytes = media(old)
                try { File(store.mediaDirectory, new).writeBytes(bytes); mapping[old] = new } finally { bytes.fill(0) }
            }
        }
        // A new id keeps the plain copy distinct from the private row that delete tombstones next.
        val plain = rewrite(note, mapping).copy(id = UUID.randomUUID().toString(), folder = "未分类", trashAt = null)
        store.saveNote(plain)
        delete(note)
    }

    /**
     * The writer holds its own key copy, so append decrypts and encrypts with that copy rather
     * than the vault key.
     */
    fun imageWriter(noteId: String): PrivateImageWrite = synchronized(gate) {
        check(unlocked)
        UUID.fromString(noteId)
        // A note without a stored row gets an encrypted empty seed row for the first image.
        val seed = if (row(noteId) == null) {
            val bytes = Note(noteId, "", "", "私密笔记", "{\"schemaVersion\":3,\"doc\":{\"type\":\"doc\",\"content\":[{\"type\":\"paragraph\"}]},\"media\":[]}").json().toString().toByteArray(Charsets.UTF_8)
            try {
                JSONObject().put("id", noteId).put("kind", "note").put("blob", PrivateCrypto.encrypt(checkNotNull(key), bytes, purpose("note", noteId))).put("revision", 0).put("deleted", 0)
            } finally { bytes.fill(0) }
        } else null
        PrivateImageWrite(this, noteId, checkNotNull(key).copyOf(), seed)
    }

    /**
     * One-shot: append cancels in finally whether it succeeds or fails, so a second append errors.
     * Expires 120 s after construction on the elapsed-realtime clock, unaffected by wall-clock
     * changes.
     */
    class PrivateImageWrite(private val vault: PrivateVault, private val noteId: String, private var secret: ByteArray?, private val seed: JSONObject?) {
        private val expiresAt = SystemClock.elapsedRealtime() + 120_000

        /**
         * Zeroes and drops the key copy; calling it again does nothing.
         */
        @Synchronized fun cancel() { secret?.fill(0); secret = null }

        @Synchronized fun append(bytes: ByteArray) {
            if (SystemClock.elapsedRealtime() >= expiresAt) { cancel(); error("操作已过期，请重新添加图片") }
            val content = secret ?: error("操作已过期，请重新添加图片")
            try {
                // Locks this writer then vault.gate, in that order.
                synchronized(vault.gate) {
                    check(vault.store.account == vault.owner)
                    // A stored row wins over the seed.
                    val current = vault.row(noteId) ?: seed
                    checkNotNull(current)
                    // Refuses to add images to a tombstoned note.
                    check(current.optInt("deleted") == 0)
                    val decoded = PrivateCrypto.decrypt(content, current.getString("blob"), vault.purpose("note", noteId))
                    val note = try { noteFrom(JSONObject(decoded.toString(Charsets.UTF_8))) } finally { decoded.fill(0) }
                    val blocks = JSONObject(note.blocks)
                    val imageId = UUID.randomUUID().toString()
                    // Throws when blocks lacks a media array or doc content.
                    blocks.getJSONArray("media").put(imageId)
                    blocks.getJSONObject("doc").getJSONArray("content").put(JSONObject().put("type", "image").put("attrs", JSONObject().put("media", imageId).put("src", "https://lumi.local/media/$imageId")))
                    val noteBytes = note.copy(blocks = blocks.toString(), updated = LocalDateTime.now().toString()).json().toString().toByteArray(Charsets.UTF_8)
                    // Same limits as save and addMedia.
                    require(noteBytes.size <= 1_048_576 && bytes.size <= 12_582_912)
                    // The transaction commits the media row and the updated note row together.
                    vault.db.beginTransaction()
                    try {
                        vault.put(JSONObject().put("id", imageId).put("kind", "media").put("blob", PrivateCrypto.encrypt(content, bytes, vault.purpose("media", imageId))).put("dirty", 1).put("operation", UUID.randomUUID().toString()))
                        // current keeps its revision, so the push uses it as base_revision.
                        vault.put(current.put("blob", PrivateCrypto.encrypt(content, noteBytes, vault.purpose("note", noteId))).put("dirty", 1).put("operation", UUID.randomUUID().toString()))
                        vault.db.setTransactionSuccessful()
                    } finally {
                        noteBytes.fill(0)
                        vault.db.endTransaction()
                    }
                    SyncEngine.schedule(vault.store.context)
                }
            } finally { cancel() }
        }
    }

    /**
     * Throws when the note has no row; leaves a tombstone for sync to push.
     */
    fun delete(note: Note) = synchronized(gate) {
        check(unlocked && store.account == owner) { "私密空间已锁定" }
        val item = checkNotNull(row(note.id))
        put(item.put("blob", "").put("dirty", 1).put("operation", UUID.randomUUID().toString()).put("deleted", 1))
        reload(); SyncEngine.schedule(store.context)
    }

    /**
     * One cycle at a time per vault; returns early when not enabled, for another account, or for
     * the guest.
     */
    fun sync() = synchronized(syncGate) {
        if (!enabled() || store.account != owner || owner == "guest") return@synchronized
        val metadata = request()
        val invalidated = synchronized(gate) {
            // On an epoch change the cycle ends without pushing, after locking, clearing
            // biometrics and storing the new metadata.
            if (metadata.getInt("epoch") != epoch()) { lock(); PrivateBiometrics.clear(this); value("metadata", metadata.toString()); status = "私密密码已变更，请重新解锁"; true } else false
        }
        if (invalidated) return@synchronized
        val epoch = metadata.getInt("epoch")
        // A snapshot of dirty ids without blobs; each is re-read under gate because it may change
        // before its turn.
        val pending = synchronized(gate) { rows(dirty = true, metadataOnly = true) }
        for (candidate in pending) {
            check(store.account == owner)
            // Skipped if the row vanished or was already pushed.
            val op = synchronized(gate) { row(candidate.getString("id"))?.takeIf { it.optInt("dirty") == 1 }?.let(::materialize) } ?: continue
            try {
                val response = request("/items/${op.getString("id")}", "PUT", JSONObject().put("kind", op.getString("kind")).put("blob", op.getString("blob")).put("base_revision", op.getInt("revision")).put("epoch", epoch).put("operation", op.getString("operation")).put("deleted", op.getInt("deleted") == 1))
                synchronized(gate) {
                    val current = row(op.getString("id"))
                    // A row edited meanwhile stays dirty and only adopts the new revision.
                    if (current != null && current.getString("operation") == op.getString("operation")) {
                        put(current.put("revision", response.getInt("revision")).put("dirty", 0))
                    } else if (current != null) {
                        put(current.put("revision", response.getInt("revision")))
                    }
                }
            } catch (conflict: CloudFailure) {
                // Only PRIVATE_CONFLICT is resolved; any other failure aborts the cycle with rows
                // still dirty.
                if (conflict.code != "PRIVATE_CONFLICT") throw conflict
                val server = request("/items/${op.getString("id")}")
                synchronized(gate) {
                    val old = row(op.getString("id"))
                    if (old != null) {
                        // Resolution needs the key and must not replace a row the editor holds.
                        if (unlocked && editingId != old.getString("id")) {
                            // A live local note survives as a copy with a fresh id and conflict
                            // title before the server version replaces it; save re-enters gate.
                            if (old.getString("kind") == "note" && old.getInt("deleted") == 0) {
                                val plain = PrivateCrypto.decrypt(checkNotNull(key), old.getString("blob"), purpose("note", old.getString("id")))
                                try {
                                    val local = noteFrom(JSONObject(plain.toString(Charsets.UTF_8)))
                                    val duplicateId = UUID.randomUUID().toString()
                                    save(local.copy(id = duplicateId, title = "${local.title}（冲突副本）"))
                                } finally { plain.fill(0) }
                            } else if (old.getString("kind") == "media") error("图片冲突，请稍后重试")
                            // The server version is adopted clean; a local tombstone is replaced
                            // as well.
                            put(server.put("dirty", 0).put("operation", UUID.randomUUID().toString()))
                        } else {
                            // Locked or being edited: keep the local row and let the user resolve it later.
                            status = "有同步冲突，结束编辑并解锁后保留两份"
                        }
                    }
                }
            }
        }
        // Persisted cursor; 0 when absent.
        var cursor = synchronized(gate) { value("cursor")?.toLongOrNull() ?: 0 }
        do {
            val page = request("/items?after=$cursor", "GET")
            // Aborts mid-pull; the cursor keeps its last saved page.
            if (page.getInt("epoch") != epoch) throw IllegalStateException("私密密码已变更，请重新解锁")
            val changed = page.getJSONArray("items")
            for (i in 0 until changed.length()) {
                val item = changed.getJSONObject(i)
                val shouldApply = synchronized(gate) {
                    // Applies only unknown rows or clean rows with an older revision. Example:
                    // local clean revision 4, server 5, applied; a dirty local row is skipped.
                    editingId != item.getString("id") && row(item.getString("id")).let { it == null || (it.optInt("dirty") == 0 && it.getInt("revision") < item.getInt("revision")) }
                }
                if (shouldApply) {
                    val full = request("/items/${item.getString("id")}")
                    synchronized(gate) {
                        if (editingId != item.getString("id")) {
                            // Rechecked after the fetch because a local write may have dirtied the
                            // row meanwhile.
                            row(item.getString("id"))?.takeIf { it.optInt("dirty") == 1 }?.let { return@synchronized }
                            put(full.put("dirty", 0).put("operation", UUID.randomUUID().toString()))
                        }
                    }
                }
            }
            // Saved after each page, so an interrupted cycle resumes from there.
            cursor = page.getLong("cursor"); synchronized(gate) { value("cursor", cursor.toString()) }
        } while (page.getBoolean("more"))
        // Status reports whether any row is still dirty, even when locked.
        synchronized(gate) { if (unlocked && store.account == owner) reload(); status = if (rows(dirty = true, metadataOnly = true).isEmpty()) "已同步" else "本机内容待同步" }
    }

    companion object {
        /**
         * Keyed by the database path, giving one vault per account in the process.
         */
        private val instances = mutableMapOf<String, PrivateVault>()

        fun get(store: PreviewStore) = synchronized(instances) {
            // An existing instance keeps the store it was created with.
            instances.getOrPut(store.context.getDatabasePath("private-${store.account}.db").absolutePath) { PrivateVault(store, store.account) }
        }

        /** Forces every live account-scoped vault closed, regardless of the current store binding. */
        fun lockAll() = synchronized(instances) {
            // lock may invoke beforeLock on the main thread while the instances monitor is held.
            instances.values.forEach { it.lock() }
        }
    }
}

/** The private password did not open the wrapped content key. */
class PrivateAuthFailure(message: String) : IllegalArgumentException(message)
