package com.drabevan.notes.core

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs the signed-in account's notes, todos and folders with the cloud. One pass pushes the
 * Outbox oldest first to /sync/push, then pulls /sync/changes after the stored cursor; note images
 * travel through /attachments and the server keeps each note's media name → attachment id map.
 * WorkManager runs passes through SyncWorker.
 */
object SyncEngine {
    private const val WORK = "lumi-sync"

    /**
     * Only enqueues, so callers may hold the store lock. A newer request replaces the one before,
     * so a change made while a pass runs gets a pass of its own.
     */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    /** One pass for the active account; throws on any failure so the worker retries. */
    fun run(store: PreviewStore) {
        val account = store.account
        // Only signed-in accounts are synced.
        if (account == "guest") return
        store.syncStatus = "正在同步…"
        try {
            AccountRequests.authorized(store, account) { token ->
                // The database is read once, so rows fetched for this account never land in another
                // one after a switch; writes check the account again under the store lock.
                val database = store.database
                push(store, account, database, token)
                pull(store, account, database, token)
            }
            PrivateVault.get(store).sync()
            store.reload()
            store.syncStatus = if (store.pendingCount == 0) "已同步" else "本机内容待同步"
        } catch (error: Exception) {
            store.syncStatus = "同步失败，稍后自动重试"
            throw error
        }
    }

    private fun <T> locked(store: PreviewStore, account: String, database: LocalDatabase, action: (LocalDao) -> T): T = synchronized(store.gate) {
        check(store.account == account) { "账号已切换，请重试" }
        store.disk { database.runInTransaction<T> { action(database.dao()) } }
    }

    private fun push(store: PreviewStore, account: String, database: LocalDatabase, token: String) {
        // The oldest operation is read again after every send, because a send rebases the later
        // operations of the same row.
        while (true) {
            val op = store.disk { database.dao().pending().firstOrNull() } ?: return
            val payload = JSONObject(op.payload)
            val body = JSONObject()
                .put("operation_id", op.operationId)
                .put("kind", op.kind)
                .put("id", op.entityId)
                .put("base_revision", op.baseRevision)
                .put("deleted", op.operation == "delete")
                .put("payload", payload)
                .put("media", if (op.kind == "note" && op.operation != "delete") upload(store, account, database, token, payload) else JSONObject())
            val revision = try {
                CloudApi.request("/sync/push", "POST", body, token).getInt("revision")
            } catch (failure: CloudFailure) {
                if (failure.code != "SYNC_CONFLICT") throw failure
                settle(store, account, database, token, op)
                continue
            }
            locked(store, account, database) { dao ->
                dao.acknowledge(op.operationId)
                dao.rebase(op.kind, op.entityId, op.generation, revision)
                dao.get(op.kind, op.entityId)?.takeIf { it.revision < revision }?.let { dao.put(it.copy(revision = revision)) }
            }
        }
    }

    /**
     * The server holds a newer revision than the operation's base. For a note edited on both sides
     * the server version keeps the id and the local text becomes a new conflict copy; any other
     * change is the latest intent and is rebased on the server revision and pushed again.
     */
    private fun settle(store: PreviewStore, account: String, database: LocalDatabase, token: String, op: Outbox) {
        val server = CloudApi.request("/sync/items/${op.kind}/${op.entityId}", token = token)
        val revision = server.getInt("revision")
        if (op.kind == "note" && !server.getBoolean("deleted")) fetch(store, account, database, token, server)
        locked(store, account, database) { dao ->
            val local = dao.get(op.kind, op.entityId)
            if (op.kind == "note" && local != null && !local.deleted && !server.getBoolean("deleted")) {
                val note = noteFrom(JSONObject(local.payload))
                dao.discard("note", op.entityId)
                dao.put(LocalEntity("note", op.entityId, server.getJSONObject("payload").toString(), revision, local.generation, false))
                val copy = UUID.randomUUID().toString()
                store.write("note", copy, note.copy(id = copy, title = "${note.title}（冲突副本）").json())
            } else {
                dao.rebase(op.kind, op.entityId, op.generation - 1, revision)
                local?.let { dao.put(it.copy(revision = revision)) }
            }
        }
    }

    /** Uploads the note's images that have no attachment yet and returns name → attachment id. */
    private fun upload(store: PreviewStore, account: String, database: LocalDatabase, token: String, payload: JSONObject): JSONObject {
        val names = runCatching { JSONObject(payload.optString("blocks")).getJSONArray("media") }.getOrNull() ?: JSONArray()
        val media = JSONObject()
        for (index in 0 until names.length()) {
            val name = names.getString(index)
            val known = store.disk { database.dao().value("media:$name")?.value }
            val file = File(store.mediaDirectory, name)
            // An image neither uploaded nor on disk is left out; the note itself still syncs.
            val id = known ?: if (file.isFile) CloudApi.upload(file, token).getString("id") else continue
            if (known == null) locked(store, account, database) { it.value(LocalValue("media:$name", id)) }
            media.put(name, id)
        }
        return media
    }

    /**
     * Downloads the images of a pulled note that are missing from the media directory and
     * remembers their attachment ids, so pushing the note again uploads nothing.
     */
    private fun fetch(store: PreviewStore, account: String, database: LocalDatabase, token: String, item: JSONObject) {
        val media = item.optJSONObject("media") ?: return
        val directory = store.mediaDirectory
        val names = media.keys().asSequence().toList()
        names.forEach { name ->
            val file = File(directory, name)
            // Names that would leave the media directory are skipped.
            if (file.parentFile == directory && !file.exists()) CloudApi.download(media.getString(name), file, token)
        }
        locked(store, account, database) { dao -> names.forEach { dao.value(LocalValue("media:$it", media.getString(it))) } }
    }

    private fun pull(store: PreviewStore, account: String, database: LocalDatabase, token: String) {
        var cursor = store.disk { database.dao().value("sync-cursor")?.value?.toLongOrNull() } ?: 0L
        do {
            val page = CloudApi.request("/sync/changes?after=$cursor", token = token)
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val kind = item.getString("kind")
                val id = item.getString("id")
                val revision = item.getInt("revision")
                // Rows with operations still in the Outbox keep their local content: their push
                // meets the newer revision and settles it.
                fun newer(dao: LocalDao) = dao.pendingFor(kind, id) == 0 && (dao.get(kind, id)?.revision ?: -1) < revision
                if (!store.disk { newer(database.dao()) }) continue
                if (kind == "note" && !item.getBoolean("deleted")) fetch(store, account, database, token, item)
                locked(store, account, database) { dao ->
                    if (newer(dao)) {
                        val generation = dao.get(kind, id)?.generation ?: 0L
                        dao.put(LocalEntity(kind, id, item.getJSONObject("payload").toString(), revision, generation, item.getBoolean("deleted")))
                    }
                }
            }
            cursor = page.getLong("cursor")
            // Saved after each page, so an interrupted pull resumes from the last complete page.
            locked(store, account, database) { it.value(LocalValue("sync-cursor", cursor.toString())) }
        } while (page.getBoolean("more"))
    }
}
