package com.drabevan.notes

import android.content.Context
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.SyncEngine
import com.drabevan.notes.core.Todo
import com.drabevan.notes.core.json
import com.drabevan.notes.stubs.CloudStub
import com.drabevan.notes.stubs.DeviceStubs
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val credentials = JSONObject().put("username", "syncer").put("password", "lumi-password-42").put("device_name", "test")
    /**
     * Fixed bytes written as a media file and compared byte for byte after restore.
     */
    private val png = byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82)

    @Before fun setUp() {
        TestUi.reset()
        DeviceStubs.install()
        CloudStub.start()
        CloudStub.reset()
    }

    private fun io(block: () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    private fun signedIn(path: String = "/auth/register") = PreviewStore(context).also { it.activateSession(CloudApi.request(path, "POST", credentials)) }

    @Test fun noteTodoAndFolderComeBackIntoAFreshInstall() {
        val store = signedIn()
        // The file must be in mediaDirectory and named in the note's blocks "media" array for sync
        // to carry it.
        File(store.mediaDirectory, "photo.png").writeBytes(png)
        store.saveNote(Note(title = "云端笔记", html = "<p>你好</p>", blocks = JSONObject().put("media", JSONArray().put("photo.png")).toString()))
        store.saveTodo(Todo(text = "买牛奶"))
        // Adding to folders is not saved until persist() runs.
        store.folders += "旅行"; store.persist()
        io { SyncEngine.run(store) }
        // A pending count of zero means every local change was pushed.
        assertEquals(0, store.pendingCount)
        assertEquals("已同步", store.syncStatus)

        // A fresh install: database, media and the saved session are gone; the account logs in again.
        val account = store.account
        store.database.close()
        context.deleteDatabase("lumi-$account.db")
        store.mediaDirectory.deleteRecursively()
        context.getSharedPreferences("lumi-account", Context.MODE_PRIVATE).edit().clear().commit()
        val fresh = signedIn("/auth/login")
        assertEquals(account, fresh.account)
        // The fresh store is empty until it syncs.
        assertEquals(emptyList<Note>(), fresh.notes.toList())
        io { SyncEngine.run(fresh) }
        assertEquals(listOf("云端笔记"), fresh.notes.map { it.title })
        assertEquals(listOf("买牛奶"), fresh.todos.map { it.text })
        assertEquals(listOf("旅行"), fresh.folders.toList())
        // The media file is downloaded back into the new store's mediaDirectory.
        assertArrayEquals(png, File(fresh.mediaDirectory, "photo.png").readBytes())
    }

    @Test fun staleAccessTokenIsRefreshedAndTheSyncRetried() {
        val store = signedIn()
        val before = store.vault.session()!!.getString("access_token")
        store.saveTodo(Todo(text = "交房租"))
        // The stub now rejects the stored token, so the first request fails and the engine must
        // refresh the token and retry.
        CloudStub.expireTokens()
        io { SyncEngine.run(store) }
        assertNotEquals(before, store.vault.session()!!.getString("access_token"))
        assertEquals(0, store.pendingCount)
    }

    @Test fun conflictingNoteEditIsSettledKeepingBothVersions() {
        val store = signedIn()
        val note = Note(title = "原稿", html = "<p>a</p>")
        store.saveNote(note)
        io { SyncEngine.run(store) }
        // Another device saves the note first, on top of revision 1.
        val other = CloudApi.request("/auth/login", "POST", credentials).getString("access_token")
        // Pushes an edit based on revision 1, the note's revision after the first sync, so the
        // server moves past what this store last saw.
        CloudApi.request("/sync/push", "POST", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "note").put("id", note.id)
            .put("base_revision", 1).put("deleted", false).put("payload", note.copy(title = "他处修改").json()), other)
        // This local edit is still based on the older revision, so the next push conflicts.
        store.saveNote(note.copy(title = "本机修改"))
        io { SyncEngine.run(store) }
        // The remote title keeps the note, and the local edit survives as a copy with the conflict
        // suffix.
        assertEquals(setOf("他处修改", "本机修改（冲突副本）"), store.notes.map { it.title }.toSet())
        assertEquals(0, store.pendingCount)
        val server = CloudApi.request("/sync/changes?after=0", token = other).getJSONArray("items")
        // Both versions reached the server as separate note items.
        assertEquals(2, (0 until server.length()).count { server.getJSONObject(it).getString("kind") == "note" })
    }
}
