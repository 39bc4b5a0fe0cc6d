/*
 * Tests the private vault end to end against the cloud stub. It covers password unlock and the
 * back-off after repeated failures, encryption on disk and on the server, and pin, trash, restore
 * and delete. It also covers moving notes in and out, resetting with the account password,
 * restoring on a second install, fingerprint unlock and the home screen entry. setUp registers an
 * account and binds a PreviewStore and its PrivateVault. Each test then calls opened() to create
 * the vault before using it. Calls that block on the network or database run through io().
 */
package com.drabevan.notes

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateAuthFailure
import com.drabevan.notes.core.PrivateBiometrics
import com.drabevan.notes.core.PrivateCrypto
import com.drabevan.notes.core.PrivateVault
import com.drabevan.notes.core.SyncEngine
import com.drabevan.notes.feature.moveNoteIntoVault
import com.drabevan.notes.feature.saveNoteCopy
import com.drabevan.notes.feature.toggleNotePinned
import com.drabevan.notes.feature.trashNote
import com.drabevan.notes.stubs.CloudStub
import com.drabevan.notes.stubs.DeviceStubs
import com.drabevan.notes.stubs.FingerprintSensor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateSpaceTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric made for
     * the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The account's own password. The reset test passes it to prove ownership when the vault
     * password is forgotten.
     */
    private val accountPassword = "lumi-password-42"
    /**
     * Body for both /auth/register and /auth/login, so a later login reaches the same account.
     * JUnit builds a new instance per test method, so the username change made by the home-screen
     * test stays in that test.
     */
    private val credentials = JSONObject().put("username", "keeper").put("password", accountPassword).put("device_name", "test")
    private lateinit var store: PreviewStore
    private lateinit var vault: PrivateVault

    @Before fun setUp() {
        TestUi.reset()
        DeviceStubs.install()
        CloudStub.start()
        CloudStub.reset()
        store = signedIn("/auth/register")
        // The second-install test clears PrivateVault's cached instances, so get is expected to
        // return a kept vault for a store.
        vault = PrivateVault.get(store)
    }

    /**
     * Runs the block on Dispatchers.IO and blocks the test thread until it returns, passing its
     * result back.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * Builds a new PreviewStore and activates the session returned by POSTing the credentials to
     * path (register or login).
     */
    private fun signedIn(path: String) = PreviewStore(context).also { it.activateSession(CloudApi.request(path, "POST", credentials)) }
    /**
     * refreshMetadata must report false here, meaning no vault exists yet for the account. setup
     * then creates it with the password and leaves it unlocked, which the first test checks.
     */
    private fun opened(password: String = "private-1") = vault.also { io { assertFalse(it.refreshMetadata()); it.setup(password) } }

    @Test fun wrongPasswordIsRefusedAndCountsTowardTheBackOffWhileTheRightOneUnlocks() {
        opened()
        assertTrue(vault.unlocked)
        vault.lock()
        // A wrong password raises PrivateAuthFailure. The success that follows must clear this
        // failure: otherwise the fourth wrong try in the repeat below would already be blocked and
        // raise the other exception type.
        assertThrows(PrivateAuthFailure::class.java) { io { vault.unlock("not-my-secret") } }
        io { vault.unlock("private-1") }
        assertTrue(vault.unlocked)
        vault.lock()
        // The fifth wrong password in a row blocks every attempt, the right one too, for a while.
        repeat(5) { assertThrows(PrivateAuthFailure::class.java) { io { vault.unlock("not-my-secret") } } }
        // Once blocked, even the right password is refused with IllegalArgumentException rather
        // than PrivateAuthFailure, and the vault stays locked.
        val blocked = assertThrows(IllegalArgumentException::class.java) { io { vault.unlock("private-1") } }
        assertEquals("尝试次数过多，请稍后再试", blocked.message)
        assertFalse(vault.unlocked)
    }

    @Test fun privateNoteIsStoredEncryptedAndIsPinnedTrashedRestoredAndDeleted() {
        opened()
        val secret = "血压128-私密标记"
        vault.save(Note(title = "体检", html = "<p>$secret</p>", folder = "私密笔记"))
        // single() fails unless save produced exactly one note.
        val note = vault.notes.single()
        io { vault.sync() }
        // getDatabasePath("x").parentFile is the databases directory. Every file in it is read as
        // UTF-8 and must not contain the plaintext; the file name is the failure message.
        context.getDatabasePath("x").parentFile!!.listFiles()!!.filter { it.isFile }.forEach { assertFalse(it.name, String(it.readBytes(), Charsets.UTF_8).contains(secret)) }
        val item = vault.request("/items/${note.id}")
        // The server blob still lacks the plaintext after PrivateCrypto.decode, so it is encrypted
        // rather than only encoded.
        assertFalse(String(PrivateCrypto.decode(item.getString("blob")), Charsets.UTF_8).contains(secret))
        assertEquals("已同步", vault.status)

        // The same note helpers used for ordinary notes accept the vault. Each step reads the
        // current note from vault.notes instead of reusing note.
        toggleNotePinned(vault, note)
        assertTrue(vault.notes.single().pinned)
        trashNote(vault, vault.notes.single())
        assertNotNull(vault.notes.single().trashAt)
        // Saving a copy of a trashed note restores it: trashAt is cleared while the pin is kept.
        saveNoteCopy(vault, vault.notes.single())
        assertNull(vault.notes.single().trashAt)
        assertTrue(vault.notes.single().pinned)
        vault.delete(vault.notes.single())
        assertEquals(emptyList<Note>(), vault.notes)
    }

    @Test fun plainNoteMovedInLeavesTheHomeListAndMovesBackOut() {
        val plain = Note(title = "银行卡", html = "<p>尾号1234</p>")
        store.saveNote(plain)
        opened()
        // moveNoteIntoVault suspends, so it runs under runBlocking.
        runBlocking { moveNoteIntoVault(plain, vault) }
        assertTrue(store.notes.none { it.id == plain.id })
        assertEquals(listOf("银行卡"), vault.notes.map { it.title })

        // Moving out removes the note from the vault and puts it back in the store with its html
        // unchanged.
        vault.moveOut(vault.notes.single())
        assertEquals(emptyList<Note>(), vault.notes)
        assertEquals("<p>尾号1234</p>", store.notes.single { it.title == "银行卡" }.html)
    }

    @Test fun resetWithTheAccountPasswordKeepsTheNotes() {
        opened("forgotten-1")
        vault.save(Note(title = "旧笔记", html = "<p>仍在</p>"))
        vault.lock()
        // Reset works while locked. It takes the account password and a new vault password, keeps
        // the notes, and leaves the old vault password refused.
        io { vault.reset(accountPassword, "remembered-2") }
        assertEquals(listOf("旧笔记"), vault.notes.map { it.title })
        vault.lock()
        assertThrows(PrivateAuthFailure::class.java) { io { vault.unlock("forgotten-1") } }
        io { vault.unlock("remembered-2") }
        assertEquals(listOf("旧笔记"), vault.notes.map { it.title })
    }

    @Test fun secondInstallOfTheAccountSeesTheVaultNotesAfterSync() {
        opened()
        vault.save(Note(title = "两台手机", html = "<p>都能看到</p>"))
        // A store-wide sync also pushes the vault's notes, as the restore below proves.
        io { SyncEngine.run(store) }

        // A fresh install: the databases, the vault's files and the saved session are gone.
        val account = store.account
        // Locks every vault and clears the static instances map, so PrivateVault.get on the new
        // store builds a fresh vault.
        PrivateVault.lockAll()
        PrivateVault::class.java.getDeclaredField("instances").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        // The database is closed before its file is deleted.
        store.database.close()
        listOf("lumi-$account.db", "private-$account.db").forEach(context::deleteDatabase)
        java.io.File(context.filesDir, "private-media-$account").deleteRecursively()
        // Clearing the saved session forces the new store to log in again.
        context.getSharedPreferences("lumi-account", Context.MODE_PRIVATE).edit().clear().commit()
        val fresh = signedIn("/auth/login")
        assertEquals(account, fresh.account)
        val second = PrivateVault.get(fresh)
        // True now, because the vault's metadata was found on the server.
        assertTrue(io { second.refreshMetadata() })
        io { second.unlock("private-1") }
        // Unlocking alone brings no notes; they arrive only with the sync that follows.
        assertEquals(emptyList<Note>(), second.notes)
        io { SyncEngine.run(fresh) }
        assertEquals(listOf("两台手机"), second.notes.map { it.title })
    }

    @Test fun fingerprintUnlocksOnceEnabledAndACancelledPromptRefuses() {
        // The biometric prompt needs a real activity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        opened()
        // Starts as "pending", so a later null proves the callback ran and reported success.
        var result: String? = "pending"
        // Starts authentication, simulates the sensor, then idles the main looper so the prompt's
        // callbacks are delivered before the caller asserts.
        fun prompt(enable: Boolean, finger: () -> Unit) {
            result = "pending"
            PrivateBiometrics.authenticate(activity, vault, enable) { result = it }
            finger()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // With enable set, a successful touch turns fingerprint unlock on for this vault.
        prompt(true) { FingerprintSensor.touch() }
        assertNull(result)
        assertTrue(PrivateBiometrics.enabled(vault))
        vault.lock()

        // A cancelled prompt reports a message and leaves the vault locked.
        prompt(false) { FingerprintSensor.cancel() }
        assertEquals("已取消", result)
        assertFalse(vault.unlocked)
        // Once enabled, a touch alone unlocks without the password.
        prompt(false) { FingerprintSensor.touch() }
        assertNull(result)
        assertTrue(vault.unlocked)
    }

    @Test fun privateSpaceOpensFromTheHomeAndLocksOnLeaving() {
        TestUi.reset()
        // Skip the first-run reset and the reminder guide so the home shows at once.
        context.getSharedPreferences("lumi-p3-test-reset", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        context.getSharedPreferences("lumi-permission-guide", Context.MODE_PRIVATE).edit().putInt("introduced-version", 3).commit()
        // Registers through the shared store MainActivity uses, under a username other than
        // setUp's account.
        TestUi.store().run {
            activateSession(CloudApi.request("/auth/register", "POST", credentials.put("username", "opener")))
            value("account-introduction", "shown")
        }
        TestUi.launch()
        TestUi.click("私密空间")
        TestUi.waitUntil("the setup form") { TestUi.has("设置私密密码") }
        TestUi.input("私密密码", "private-1", exact = true)
        TestUi.input("再次输入密码", "private-1", exact = true)
        TestUi.click("确认", exact = true)
        // Uses a 20 s timeout instead of the 8 s default.
        TestUi.waitUntil("the unlocked space", 20_000) { TestUi.has("锁定私密笔记") }
        assertTrue(PrivateVault.get(TestUi.store()).unlocked)
        TestUi.click("锁定私密笔记")
        TestUi.waitUntil("the home") { !TestUi.has("退出私密笔记") }
        // The UI lock acts on the same vault PrivateVault.get returns for the shared store.
        assertFalse(PrivateVault.get(TestUi.store()).unlocked)
    }
}
