package com.drabevan.notes.core

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built once through get in the companion, which passes the application context.
 */
class PreviewStore(val context: Context) {
    val vault = AccountVault(context)
    /**
     * Starts from the vault's active id; only switchAccount and resetTestNotesIfNeeded replace it.
     */
    var account by mutableStateOf(vault.active); private set
    var username by mutableStateOf(vault.username); private set
    var syncStatus by mutableStateOf("本机模式")
        internal set
    /**
     * Set only by reload, from dao().count() read in the same pass as the lists.
     */
    var pendingCount by mutableIntStateOf(0); private set
    val todos = mutableStateListOf<Todo>()
    val notes = mutableStateListOf<Note>()
    val folders = mutableStateListOf<String>()
    /**
     * Replaced by switchAccount and resetTestNotesIfNeeded, after the old handle is closed.
     */
    internal var database: LocalDatabase = LocalDatabase.open(context, account); private set
    /**
     * Lock for every store method that touches the database; JVM monitors are reentrant, so nested
     * synchronized blocks on it, as in switchAccount, do not deadlock.
     */
    internal val gate = Any()

    /**
     * Always replaced by a new map, never changed in place, and volatile so that value reads the
     * latest map from any thread without taking the lock.
     */
    @Volatile private var preferenceSnapshot: Map<String, String> = emptyMap()

    data class CompletionFeedback(val original: Todo, val completed: Boolean)
    val completionFeedback = mutableStateMapOf<String, CompletionFeedback>()
    data class AllClear(val owner: String, val sequence: Long, val until: Long)
    val allClear = MutableStateFlow<AllClear?>(null)
    /**
     * Gives each AllClear a distinct sequence, so two announcements with the same owner and until
     * time still compare unequal in the clearing coroutine.
     */
    private val rewardSequence = AtomicLong(0L)
    /**
     * SupervisorJob keeps one failing child from cancelling the other launched coroutines.
     */
    private val interactions = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // Migration runs before the first reload, so imported rows show at once.
        disk { migrateLegacyPreview() }
        reload()
        if (account != "guest") syncStatus = "等待自动同步"
    }

    /**
     * mkdirs runs on every access, so callers always get an existing directory; guest media sits
     * apart from each account's folder.
     */
    val mediaDirectory: File get() = File(context.filesDir, if (account == "guest") "preview-media" else "account-media/$account").also { it.mkdirs() }

    internal fun <T> disk(action: () -> T): T = com.drabevan.notes.core.disk(action)

    private fun migrateLegacyPreview() {
        if (account != "guest" || database.dao().value("p1-migrated") != null) return
        val old = context.getSharedPreferences("lumi-p1-preview", Context.MODE_PRIVATE)
        val content = old.getString("content", null)
        val backup = File(context.filesDir, "p1-migration-backup").apply { mkdirs() }
        // An existing backup is never overwritten, so a retry keeps the first copy.
        if (content != null && !File(backup, "content.json").exists()) File(backup, "content.json").writeText(content)
        database.runInTransaction {
            if (content != null) {
                val root = JSONObject(content)
                listOf("todos" to "todo", "notes" to "note").forEach { (field, kind) ->
                    val array = root.optJSONArray(field) ?: JSONArray()
                    repeat(array.length()) { index ->
                        val item = array.getJSONObject(index)
                        // Uses dao().put directly, so imported rows get no generation bump and no
                        // outbox entry.
                        database.dao().put(LocalEntity(kind, item.getString("id"), item.toString()))
                    }
                }
                // Content without a folders array gets these three default names.
                val folderArray = root.optJSONArray("folders") ?: JSONArray(listOf("日常", "学习", "灵感"))
                repeat(folderArray.length()) { index ->
                    val name = folderArray.getString(index)
                    // A name-based UUID makes the same folder name always map to the same row id.
                    database.dao().put(LocalEntity("folder", UUID.nameUUIDFromBytes(name.toByteArray(Charsets.UTF_8)).toString(), JSONObject().put("name", name).toString()))
                }
            }
            // Only string-valued keys starting with draft: are copied.
            old.all.forEach { (key, value) -> if (key.startsWith("draft:") && value is String) database.dao().value(LocalValue(key, value)) }
            database.dao().value(LocalValue("p1-migrated", "true"))
        }
        // Media copy runs after the transaction; files already in the backup are skipped.
        File(context.filesDir, "preview-media").takeIf { it.exists() }?.listFiles()?.filter { it.isFile }?.forEach { source ->
            val target = File(backup, source.name)
            if (!target.exists()) source.copyTo(target)
        }
    }

    /**
     * Rebuilds every state list from the database under the lock. Notes trashed more than 30 days
     * ago are deleted first.
     */
    internal fun reload() {
        synchronized(gate) {
            val entities = disk {
                // 30 × 86400 = 2,592,000 seconds, so a note trashed 31 days ago falls before the
                // cutoff.
                val cutoff = Instant.now().minusSeconds(30L * 86400L)
                // A payload or trashAt that fails to parse gives null from runCatching, so that
                // note is kept.
                val expired = database.dao().all().filter { entity ->
                    entity.kind == "note" && runCatching { noteFrom(JSONObject(entity.payload)).trashAt?.let(Instant::parse)?.isBefore(cutoff) }.getOrNull() == true
                }
                // Removal goes through write with deleted set, so accounts also queue the
                // deletions for sync.
                if (expired.isNotEmpty()) database.runInTransaction { expired.forEach { write("note", it.id, JSONObject(it.payload), deleted = true) } }
                // Reads again so the lists reflect the deletions just written.
                database.dao().all()
            }
            val outbox = disk { database.dao().count() }
            preferenceSnapshot = disk { database.dao().preferences().associate { it.key to it.value } }
            val sort = disk { database.dao().value("todo-sort")?.value ?: "due" }
            // All list edits apply as one snapshot, so Compose never observes the cleared lists.
            Snapshot.withMutableSnapshot {
                todos.clear(); notes.clear(); folders.clear()
                entities.forEach { entity ->
                    val payload = JSONObject(entity.payload)
                    when (entity.kind) {
                        "todo" -> todoFrom(payload).takeIf { it.active }?.let(todos::add)
                        "note" -> notes += noteFrom(payload)
                    }
                }
                // Folders without an order field sort as 0.
                entities.filter { it.kind == "folder" }.sortedBy { JSONObject(it.payload).optInt("order") }.forEach { folders += JSONObject(it.payload).getString("name") }
                notes.sortByDescending { it.updated }
                val ordered = TodoOrdering.sorted(todos.toList(), sort, preferenceSnapshot["todo-undated-position"] ?: "first")
                todos.clear(); todos += ordered
                pendingCount = outbox
            }
        }
    }

    /**
     * Writes a row and, for non-guest accounts, an outbox entry. The stored revision is kept and
     * the generation rises by one: a row at revision 7, generation 4 becomes generation 5, and the
     * outbox entry carries revision 7 and generation 5. Callers run it inside a transaction, so
     * the row and the outbox entry commit together.
     */
    internal fun write(kind: String, id: String, payload: JSONObject, deleted: Boolean = false) {
        val dao = database.dao()
        val current = dao.get(kind, id)
        val generation = (current?.generation ?: 0L) + 1
        dao.put(LocalEntity(kind, id, payload.toString(), current?.revision ?: 0, generation, deleted))
        if (account != "guest") dao.queue(Outbox(UUID.randomUUID().toString(), kind, id, current?.revision ?: 0, generation, if (deleted) "delete" else "upsert", payload.toString()))
    }

    /**
     * With future set, rewrites every not-done sibling in the same series, whatever its occurrence
     * number.
     */
    fun saveTodo(todo: Todo, future: Boolean = false) {
        synchronized(gate) { disk { database.runInTransaction {
        write("todo", todo.id, todo.json())
        if (future && todo.series != null) {
            database.dao().all().filter { it.kind == "todo" && it.id != todo.id }.forEach { entity ->
                val sibling = todoFrom(JSONObject(entity.payload))
                if (!sibling.done && sibling.series == todo.series) write("todo", sibling.id, sibling.copy(text = todo.text, due = if (sibling.occurrence == todo.occurrence + 1 && todo.due != null && todo.repeat != "仅一次") Recurrence.next(todo, Instant.now()) else sibling.due, alarm = todo.alarm, repeat = todo.repeat, anchor = todo.anchor).json())
            }
        }
        }}}
        changed()
    }

    fun completeTodo(id: String, completed: Boolean) {
        synchronized(gate) {
            val clearedDay = disk {
                var clearedDay = false
                database.runInTransaction {
                    val pendingBefore = pendingTodoCount()
                    completeTodoWrite(id, completed)
                    clearedDay = completed && pendingBefore > 0 && pendingTodoCount() == 0
                }
                clearedDay
            }
            if (clearedDay) announceAllClear(account)
        }
        changed()
    }

    private fun pendingTodoCount(): Int = database.dao().all().count { entity ->
        entity.kind == "todo" && !entity.deleted && todoFrom(JSONObject(entity.payload)).let { it.active && !it.done }
    }

    /**
     * The timer clears the flow only if it still holds this exact event, so a newer announcement
     * is not removed by an older timer.
     */
    private fun announceAllClear(owner: String) {
        val event = AllClear(owner, rewardSequence.incrementAndGet(), SystemClock.elapsedRealtime() + 1_000L)
        allClear.value = event
        LumiWidget.refresh(context)
        interactions.launch {
            delay(1_000L)
            if (allClear.value == event) {
                allClear.value = null
                LumiWidget.refresh(context)
            }
        }
    }

    fun requestTodoCompletion(id: String, completed: Boolean, expectedAccount: String = account) {
        // Shows the feedback at once, writes in the background and keeps the feedback visible briefly.
        interactions.launch {
            if (account != expectedAccount || completionFeedback.containsKey(id)) return@launch
            val original = todos.toList().firstOrNull { it.id == id } ?: return@launch
            if (original.done == completed) return@launch
            // Captured so the IO write is skipped if the account changes before it starts.
            val owner = account
            completionFeedback[id] = CompletionFeedback(original, completed)
            LumiWidget.refresh(context)
            try {
                // completeTodo, including its reload and sync scheduling, runs on the IO
                // dispatcher.
                withContext(Dispatchers.IO) { if (account == owner) completeTodo(id, completed) }
                LumiWidget.refresh(context)
                delay(420)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the scope still sees it; only other failures show
                // the toast.
                throw cancelled
            } catch (e: Exception) {
                Toast.makeText(context, "操作未完成，请重试", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancellation, so the feedback entry never outlives
                // the request.
                completionFeedback.remove(id)
                LumiWidget.refresh(context)
            }
        }
    }

    private fun completeTodoWrite(id: String, done: Boolean) {
        val entity = database.dao().get("todo", id)?.takeIf { !it.deleted } ?: return
        val todo = todoFrom(JSONObject(entity.payload))
        if (todo.done == done) return
        val series = todo.series ?: if (todo.repeat != "仅一次") todo.id else null
        val completedAt = if (done) Instant.now().toString() else null
        val next = todo.copy(done = done, anchor = todo.anchor ?: todo.due, series = series, completedAt = completedAt, manualOrder = null, placement = null)
        write("todo", id, next.json())
        if (!done && series != null) database.dao().all().filter { it.kind == "todo" }.forEach { sibling ->
            val row = todoFrom(JSONObject(sibling.payload))
            if (row.spawnedFrom == id && !row.done && row.active) write("todo", sibling.id, row.copy(active = false).json())
        }
        if (done && next.repeat != "仅一次" && next.due != null) {
            val nextDue = Recurrence.next(next, Instant.now())
            // The next id is a name-based UUID of series and occurrence, so completing again after
            // an undo finds the same row: for series S at occurrence 2, the id comes from S:3.
            val nextId = UUID.nameUUIDFromBytes("$series:${next.occurrence + 1}".toByteArray()).toString()
            val existing = database.dao().get("todo", nextId)
            if (existing == null) write("todo", nextId, next.copy(id = nextId, due = nextDue, done = false, active = true, spawnedFrom = id, occurrence = next.occurrence + 1, created = Instant.now().toString(), completedAt = null, manualOrder = null, placement = null).json())
            else if (!existing.deleted) {
                val duplicate = todoFrom(JSONObject(existing.payload))
                write("todo", nextId, duplicate.copy(active = true, manualOrder = null, placement = null).json())
            }
        }
    }

    fun batchTodos(ids: Set<String>, operation: String) {
        // Any other operation throws IllegalArgumentException before the lock is taken.
        require(operation in listOf("complete", "undo", "delete"))
        synchronized(gate) {
            val clearedDay = disk {
                var clearedDay = false
                database.runInTransaction {
                    val pendingBefore = pendingTodoCount()
                    // Deleting here never spreads to the rest of a series.
                    ids.forEach { id -> if (operation == "delete") deleteTodoWrite(id, false) else completeTodoWrite(id, operation == "complete") }
                    clearedDay = operation == "complete" && pendingBefore > 0 && pendingTodoCount() == 0
                }
                clearedDay
            }
            if (clearedDay) announceAllClear(account)
        }
        changed()
    }

    fun reorderTodos(ids: List<String>, movedId: String) {
        synchronized(gate) { disk { database.runInTransaction {
            val active = database.dao().all()
                .filter { it.kind == "todo" && !it.deleted }
                .map { todoFrom(JSONObject(it.payload)) }
                .filter { it.active && !it.done }
            TodoOrdering.dragged(active, ids, movedId).forEach { write("todo", it.id, it.json()) }
        }}}
        changed()
    }

    fun setTodoSort(mode: String) {
        require(mode in listOf("due", "created"))
        synchronized(gate) { disk { database.runInTransaction {
            database.dao().value(LocalValue("todo-sort", mode))
            database.dao().all().filter { it.kind == "todo" }.forEach { entity -> val todo = todoFrom(JSONObject(entity.payload)); if (todo.manualOrder != null || todo.placement != null) write("todo", todo.id, todo.copy(manualOrder = null, placement = null).json()) }
        }}}
        changed()
    }

    fun setTodoUndatedPosition(position: String) {
        require(position in listOf("first", "last"))
        // regroup gets the stored sort and undated values from before this call; the new position
        // is saved only after its results are written.
        synchronized(gate) { disk { database.runInTransaction {
            val pending = database.dao().all()
                .filter { it.kind == "todo" && !it.deleted }
                .map { todoFrom(JSONObject(it.payload)) }
                .filter { it.active && !it.done }
            val sort = database.dao().value("todo-sort")?.value ?: "due"
            val undated = database.dao().value("todo-undated-position")?.value ?: "first"
            TodoOrdering.regroup(pending, sort, undated).forEach { write("todo", it.id, it.json()) }
            database.dao().value(LocalValue("todo-undated-position", position))
        }}}
        changed()
    }

    fun deleteTodo(id: String, series: Boolean = false) {
        synchronized(gate) { disk { database.runInTransaction { deleteTodoWrite(id, series) } }
        }; changed()
    }

    private fun deleteTodoWrite(id: String, whole: Boolean) {
        val entity = database.dao().get("todo", id) ?: return
        val todo = todoFrom(JSONObject(entity.payload))
        database.dao().all().filter { it.kind == "todo" && (it.id == id || (whole && todo.series != null && todoFrom(JSONObject(it.payload)).series == todo.series)) }.forEach { write("todo", it.id, JSONObject(it.payload), deleted = true) }
    }

    fun saveNote(note: Note) { synchronized(gate) { disk { database.runInTransaction { write("note", note.id, note.json()) } } }; changed() }

    fun deleteNote(id: String) {
        // A missing id is a no-op; the row keeps its payload and is marked deleted.
        synchronized(gate) { disk { database.runInTransaction { database.dao().get("note", id)?.let { write("note", id, JSONObject(it.payload), true) } } } }
        changed()
    }

    /**
     * The row and its draft are discarded first, so write finds no current row and the tombstone,
     * holding only the id and a redact flag, gets revision 0 and generation 1.
     */
    fun concealNote(id: String) {
        synchronized(gate) { disk { database.runInTransaction {
            database.dao().discard("note", id)
            database.dao().removeValue("draft:$id")
            write("note", id, JSONObject().put("id", id).put("private_redact", true), true)
        }}}
        changed()
    }

    /**
     * Missing or deleted notes are skipped; each note is written as transform returns it.
     */
    fun updateNotes(ids: Set<String>, transform: (Note) -> Note) { synchronized(gate) { disk { database.runInTransaction {
        ids.forEach { id -> database.dao().get("note", id)?.takeIf { !it.deleted }?.let { write("note", id, transform(noteFrom(JSONObject(it.payload))).json()) } }
    }} }; changed() }

    /**
     * trashAt is an ISO instant that reload compares against its 30-day cutoff.
     */
    fun trashNotes(ids: Set<String>) = updateNotes(ids) { it.copy(trashAt = Instant.now().toString()) }
    fun restoreNotes(ids: Set<String>) = updateNotes(ids) { it.copy(trashAt = null) }

    fun renameFolder(old: String, name: String) {
        // The new name must be non-blank, at most 30 characters, and not another folder's name;
        // keeping the same name passes.
        require(name.isNotBlank() && name.length <= 30 && (old == name || name !in folders))
        val affected = notes.toList().filter { it.folder == old }.map { it.id }.toSet()
        // Notes are rewritten in their own transaction before the folder list changes; if old is
        // not in folders, notes are still renamed but nothing is persisted.
        updateNotes(affected) { it.copy(folder = name) }
        val index = folders.indexOf(old)
        if (index >= 0) { folders[index] = name; persist() }
    }

    fun removeFolder(name: String) {
        val affected = notes.toList().filter { it.folder == name }.map { it.id }.toSet()
        // Affected notes move to this fixed folder name before the folder row is removed.
        updateNotes(affected) { it.copy(folder = "未分类") }
        folders.remove(name)
        persist()
    }

    /**
     * Syncs folder rows with the in-memory list. Rows whose name is gone are marked deleted, and
     * each name is written with its index as order only when the stored payload differs. Names
     * without a row get a random id.
     */
    fun persist() {
        val ordered = folders.toList()
        synchronized(gate) { disk { database.runInTransaction {
            val entities = database.dao().all().filter { it.kind == "folder" }
            entities.filter { it.payload.let(::JSONObject).getString("name") !in ordered }.forEach { write("folder", it.id, JSONObject(it.payload), true) }
            ordered.forEachIndexed { index, name ->
                val current = entities.firstOrNull { it.payload.let(::JSONObject).getString("name") == name }
                val payload = JSONObject().put("name", name).put("order", index)
                if (current?.payload != payload.toString()) write("folder", current?.id ?: UUID.randomUUID().toString(), payload)
            }
        }}}
        changed()
    }

    /**
     * Reads from the database, not from preferenceSnapshot.
     */
    fun draft(id: String) = synchronized(gate) { disk { database.dao().value("draft:$id")?.value } }
    /**
     * A null value removes the draft; no reload or sync follows.
     */
    fun saveDraft(id: String, value: String?) { synchronized(gate) { disk { if (value == null) database.dao().removeValue("draft:$id") else database.dao().value(LocalValue("draft:$id", value)) } } }
    fun value(key: String) = preferenceSnapshot[key]
    fun value(key: String, value: String) = values(mapOf(key to value))
    /**
     * All pairs commit in one transaction before the snapshot is updated, and later keys override
     * earlier ones in the merged map.
     */
    fun values(values: Map<String, String>) {
        synchronized(gate) {
            disk { database.runInTransaction { values.forEach { (key, value) -> database.dao().value(LocalValue(key, value)) } } }
            preferenceSnapshot = preferenceSnapshot + values
        }
    }

    /**
     * Reminders and notifications are cancelled while the old database is still open.
     * persistIdentity is false when the caller has already written the vault.
     */
    fun switchAccount(id: String, name: String, persistIdentity: Boolean = true) {
        synchronized(gate) {
            Reminders.cancelAll(context, this)
            NotificationManagerCompat.from(context).cancelAll()
            synchronized(gate) {
                database.close()
                if (persistIdentity) { vault.active = id; vault.username = name }
                completionFeedback.clear()
                allClear.value = null
                username = name; database = LocalDatabase.open(context, id)
                // The new account's values are read before it shows, so what is keyed on it reads them.
                preferenceSnapshot = disk { database.dao().preferences().associate { it.key to it.value } }
                // Set last, after the database and preferences, so anything keyed on account sees
                // the new account's data.
                account = id
            }
            reload()
            syncStatus = if (id == "guest") "本机模式" else "等待自动同步"
            Reminders.rebuild(context, this, true)
            LumiWidget.refresh(context)
            if (id != "guest") SyncEngine.schedule(context)
        }
    }

    fun activateSession(session: JSONObject) {
        val identity = session.getJSONObject("account")
        // Throws IllegalArgumentException for an id that is not a UUID, before the vault is
        // touched.
        UUID.fromString(identity.getString("id"))
        synchronized(gate) {
            vault.save(session, identity.getString("id"), identity.getString("username"))
            switchAccount(identity.getString("id"), identity.getString("username"), persistIdentity = false)
            LumiWidget.bindCurrent(context)
        }
    }

    fun logoutLocal() { synchronized(gate) { vault.save(null, "guest", ""); switchAccount("guest", "", persistIdentity = false) } }

    /**
     * Does nothing for guest. Copies into the current account only rows and drafts whose keys it
     * lacks; rows go through write, so they get new generations and outbox entries. The guest
     * handle is closed in finally even if the copy fails.
     */
    fun importGuest() {
        if (account == "guest") return
        synchronized(gate) { disk {
            val guest = LocalDatabase.open(context, "guest")
            try { database.runInTransaction {
                guest.dao().all().forEach { if (database.dao().get(it.kind, it.id) == null) write(it.kind, it.id, JSONObject(it.payload)) }
                guest.dao().drafts().forEach { if (database.dao().value(it.key) == null) database.dao().value(it) }
            }
            // Media files already present in the account folder are kept.
            File(context.filesDir, "preview-media").takeIf(File::exists)?.listFiles()?.filter(File::isFile)?.forEach { source ->
                val target = File(mediaDirectory, source.name)
                if (!target.exists()) source.copyTo(target)
            }
            } finally { guest.close() }
        } }; changed()
    }

    private fun changed() {
        reload()
        if (todos.toList().any { it.active && !it.done }) allClear.value = null
        Reminders.rebuild(context, this, true)
        LumiWidget.refresh(context)
        if (account != "guest") SyncEngine.schedule(context)
    }

    /**
     * Runs once, guarded by the completed flag. It backs up every lumi- database with its -wal and
     * -shm files and the media folders, checking each copy's SHA-256 into a manifest. Then it
     * deletes every database except guest, purges test notes and their queue from guest and
     * deletes the media.
     */
    fun resetTestNotesIfNeeded() {
        val preferences = context.getSharedPreferences("lumi-p3-test-reset", Context.MODE_PRIVATE)
        if (preferences.getBoolean("completed", false)) return
        synchronized(gate) {
        Reminders.cancelAll(context, this)
        SyncEngine.cancel(context)
        // Milliseconds since the epoch name the backup folder, one per run.
        val stamp = System.currentTimeMillis()
        val backup = File(context.filesDir, "test-reset-backups/$stamp").apply { mkdirs() }
        // SHA-256 of the file contents as lowercase hex.
        fun sha(file: File): String = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // Overwrites the target, and check throws IllegalStateException if the hashes differ; the
        // manifest key is the path relative to the backup folder.
        fun safeCopy(source: File, target: File, manifest: JSONObject): Long {
            target.parentFile?.mkdirs()
            source.copyTo(target, overwrite = true)
            check(sha(source) == sha(target))
            manifest.put(target.relativeTo(backup).path, sha(target))
            return target.length()
        }
        disk {
            // previousAccount is captured right after closing, so the catch can reopen it.
            database.close()
            val previousAccount = account
            try {
            val manifest = JSONObject(); var bytes = 0L
            val databases = context.databaseList().filter { it.startsWith("lumi-") && it.endsWith(".db") }
            databases.forEach { name ->
                val database = context.getDatabasePath(name)
                listOf(database, File("${database.path}-wal"), File("${database.path}-shm")).filter(File::isFile).forEach { source ->
                    bytes += safeCopy(source, File(backup, "databases/${source.name}"), manifest)
                }
            }
            listOf("preview-media", "account-media", "p1-migration-backup").forEach { relative ->
                val root = File(context.filesDir, relative)
                if (root.isDirectory) root.walkTopDown().filter(File::isFile).forEach { source ->
                    bytes += safeCopy(source, File(backup, "files/$relative/${source.relativeTo(root).path}"), manifest)
                }
            }
            File(backup, "manifest.json").writeText(manifest.toString(), Charsets.UTF_8)

            // Every account database is deleted; only lumi-guest.db survives.
            databases.filterNot { it == "lumi-guest.db" }.forEach(context::deleteDatabase)
            account = "guest"; username = ""
            vault.save(null, "guest", "")
            database = LocalDatabase.open(context, "guest")
            database.runInTransaction {
                database.dao().purgeTestNotes()
                database.dao().purgeTestNoteQueue()
                database.dao().removeValue("account-introduction")
            }
            context.getSharedPreferences("lumi-p1-preview", Context.MODE_PRIVATE).edit().remove("content").commit()
            File(context.filesDir, "preview-media").takeIf(File::exists)?.listFiles()?.filter(File::isFile)?.forEach { it.delete() }
            // canonicalFile resolves links, so the folder is deleted only if it really lies
            // directly under filesDir.
            File(context.filesDir, "account-media").takeIf { it.canonicalFile.parentFile == context.filesDir.canonicalFile }?.deleteRecursively()

            val receipt = JSONObject().put("backup", backup.name).put("databaseCount", databases.size).put("backupBytes", bytes).toString()
            // commit writes synchronously and returns false on failure; check then throws, which
            // reaches the catch.
            val complete = preferences.edit().putBoolean("completed", true).putString("receipt", receipt).commit()
            check(complete)
            } catch (e: Exception) {
                // Closes what the reset opened, then reopens guest if the vault was already
                // switched to guest, otherwise the account that was open before.
                database.close()
                database = LocalDatabase.open(context, if (vault.active == "guest") "guest" else previousAccount)
                throw e
            }
        }
        // Runs after the disk block, still under the lock, so the lists show the purged guest
        // data.
        reload()
        syncStatus = "本机模式"
        LumiWidget.refresh(context)
        }
    }

    companion object {
        @Volatile private var instance: PreviewStore? = null
        /**
         * Double-checked locking on the volatile field, so only one instance is ever built.
         */
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: PreviewStore(context.applicationContext).also { instance = it } }
    }
}
