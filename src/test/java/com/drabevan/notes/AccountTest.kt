/*
 * Drives the account flows end to end under Robolectric: registration, login, a mailed reset code,
 * binding a recovery email, a password change, logout, importing guest notes and a refused update
 * download. setUp runs before each test. It resets TestUi, installs the device stubs, and starts
 * and resets the cloud stub. It also marks the first-run screens as done, all before any test
 * launches the activity. Tests mix screen steps through TestUi with direct calls to AccountApi,
 * the request helpers and the shared PreviewStore. They then check the store's account, username
 * and notes.
 */
package com.drabevan.notes

import android.content.Context
import android.content.Intent
import java.io.File
import androidx.compose.runtime.mutableStateOf
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.CloudFailure
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.feature.AccountApi
import com.drabevan.notes.feature.finishRequest
import com.drabevan.notes.feature.requestResult
import com.drabevan.notes.stubs.CloudStub
import com.drabevan.notes.stubs.DeviceStubs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so every use reads the application Robolectric set up for the running test instead
     * of one captured when the test object was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * One password for registering, the mail-request helpers and later logins; only the reset and
     * change tests log in with a different value.
     */
    private val password = "lumi-password-42"
    /**
     * Also a getter, so each use fetches the store from TestUi after setUp has reset it.
     */
    private val store: PreviewStore get() = TestUi.store()

    @Before fun setUp() {
        TestUi.reset()
        DeviceStubs.install()
        // Started before any test runs, since register and login go to the cloud stub; reset
        // follows so each test begins from the same server state.
        CloudStub.start()
        CloudStub.reset()
        // The one-time test-data wipe and the reminder guide would otherwise cover the screens under test.
        context.getSharedPreferences("lumi-p3-test-reset", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        context.getSharedPreferences("lumi-permission-guide", Context.MODE_PRIVATE).edit().putInt("introduced-version", 3).commit()
    }

    // The test thread is the main thread, so the sign-in resumes there as it does from the UI.
    private fun <T> main(block: suspend () -> T): T = runBlocking { block() }
    /**
     * Registers through AccountApi instead of the screens and asserts the Result succeeded, so a
     * failed registration stops the test here and not at a later screen.
     */
    private fun register(user: String = "alice") = assertTrue(main { AccountApi.register(store, user, password) }.isSuccess)
    /**
     * Opens MainActivity with the settings extra and waits for "立即同步", which every caller takes as
     * the settings screen being ready.
     */
    private fun settings() = TestUi.launch(Intent(Intent.ACTION_MAIN).putExtra("settings", true)).also { TestUi.waitUntil("settings") { TestUi.has("立即同步") } }
    /**
     * Blocks on the IO dispatcher until logoutLocal returns; the tests call it where the app must
     * have no saved session while the server account is still there to log in to.
     */
    private fun logoutLocal() = runBlocking(Dispatchers.IO) { store.logoutLocal() }

    /**
     * Registers through the screens, then logs in again after a local logout, first with a wrong
     * password and then with the right one; the account id must equal the one from registration.
     */
    @Test fun registerThenLogInAgainWhereAWrongPasswordShowsTheServersMessage() {
        TestUi.launch()
        TestUi.click("还没有账号？创建一个")
        TestUi.input("用户名", "alice")
        TestUi.input("密码", password, exact = true)
        TestUi.input("确认密码", password)
        TestUi.click("创建账号", exact = true)
        TestUi.waitUntil("import question") { TestUi.has("本机笔记") }
        // Both prompts shown after registering are declined, so the test reaches the home screen
        // with the new account.
        TestUi.click("暂不", exact = true)
        TestUi.click("以后再说")
        TestUi.waitUntil("home") { TestUi.has("私密空间") }
        val account = store.account
        assertEquals("alice", store.username)

        // Without a saved session (as on a fresh install) the welcome screen asks to log in.
        logoutLocal()
        TestUi.waitUntil("welcome") { TestUi.has("欢迎回来") }
        TestUi.input("用户名", "alice")
        TestUi.input("密码", "wrong-password-1", exact = true)
        TestUi.click("登录", exact = true)
        // A wrong password keeps the login form open and shows the server's message; the password
        // field is then overwritten with the right value.
        TestUi.waitUntil("server message") { TestUi.has("用户名或密码不正确") }
        TestUi.input("密码", password, exact = true)
        TestUi.click("登录", exact = true)
        TestUi.waitUntil("home") { TestUi.has("私密空间") }
        assertEquals(account, store.account)
    }

    @Test fun mailedResetCodeSetsANewPasswordThatLogsIn() {
        register()
        val owner = store.account
        val email = mutableStateOf("alice@example.com")
        // The request helpers are run on the IO dispatcher and the block waits for both to finish
        // before the local logout.
        runBlocking(Dispatchers.IO) {
            // requestResult returns JSON whose challenge field finishRequest needs next, together
            // with the code read from the last mail the cloud stub holds for the address.
            val challenge = requestResult(true, store, owner, email, mutableStateOf(password)).getString("challenge")
            finishRequest(true, store, owner, mutableStateOf(challenge), mutableStateOf(CloudStub.lastMail(email.value)!!), mutableStateOf(""))
        }
        logoutLocal()
        TestUi.launch()
        TestUi.click("忘记密码？")
        TestUi.input("用户名或找回邮箱", "alice")
        TestUi.click("获取验证码")
        TestUi.waitUntil("code step") { TestUi.has("邮箱验证码") }
        // Read after "获取验证码" was tapped on the reset form, so this is the newest mail for the
        // address and not the one used while binding it.
        TestUi.input("邮箱验证码", CloudStub.lastMail(email.value)!!)
        TestUi.input("新密码", "new-password-77", exact = true)
        TestUi.input("确认新密码", "new-password-77")
        TestUi.click("重置密码", exact = true)
        TestUi.waitUntil("back at login") { TestUi.has("密码已重置，请用新密码登录") }
        // The new password logs in, and the account must be the registered one, so a reset keeps
        // the account.
        assertTrue(main { AccountApi.login(store, "alice", "new-password-77") }.isSuccess)
        assertEquals(owner, store.account)
    }

    /**
     * The status line starts unbound. The current password is entered before a code is mailed, and
     * after verification the status must show the bound address.
     */
    @Test fun bindingARecoveryEmailShowsItAsBound() {
        register()
        settings()
        TestUi.waitUntil("status") { TestUi.has("找回邮箱 · 未绑定") }
        TestUi.click("找回邮箱")
        TestUi.input("邮箱地址", "alice@example.com")
        TestUi.input("当前密码", password)
        TestUi.click("获取验证码")
        TestUi.waitUntil("code step") { TestUi.has("邮箱验证码") }
        TestUi.input("邮箱验证码", CloudStub.lastMail("alice@example.com")!!)
        TestUi.click("验证并绑定")
        TestUi.waitUntil("bound") { TestUi.has("找回邮箱 · 已绑定 alice@example.com") }
    }

    /**
     * After the change the screen returns to settings. A login through AccountApi with the new
     * password, after a local logout, shows the server accepted it.
     */
    @Test fun changedPasswordLogsIn() {
        register()
        settings()
        TestUi.click("修改密码")
        TestUi.input("当前密码 / 临时密码", password)
        TestUi.input("新密码", "changed-password-5", exact = true)
        TestUi.input("确认密码", "changed-password-5", exact = true)
        TestUi.click("确认修改")
        TestUi.waitUntil("settings again") { TestUi.has("立即同步") }
        logoutLocal()
        assertTrue(main { AccountApi.login(store, "alice", "changed-password-5") }.isSuccess)
    }

    /**
     * Logout must switch the store to the guest account, make the server refuse the old access
     * token, and hide the account's note from the guest. Logging in again later brings that note
     * back.
     */
    @Test fun logoutEndsTheServerSessionAndFollowsTheGuestsIntroduction() {
        register()
        // The access token is taken from the vault's session before logout, so the server can be
        // probed with it afterwards.
        val token = store.vault.session()!!.getString("access_token")
        store.saveNote(Note(title = "账号笔记", html = "<p>1</p>"))
        settings()
        TestUi.click("退出账号")
        TestUi.click("退出", exact = true)
        // The guest was never introduced: the welcome screen replaces the settings screen.
        TestUi.waitUntil("welcome") { store.account == "guest" && TestUi.has("欢迎回来") }
        // Repeats a request with the old token until it fails with a CloudFailure of status 401. A
        // success or any other error gives null or a different status and keeps the wait going.
        TestUi.waitUntil("the server refuses the old token") {
            (runCatching { CloudApi.request("/auth/recovery-email", token = token) }.exceptionOrNull() as? CloudFailure)?.status == 401
        }
        assertTrue(store.notes.none { it.title == "账号笔记" })

        // Going on locally introduces the guest; logging out again comes back to the guest's screens.
        TestUi.click("暂不登录，先在本机使用")
        // The account's note comes back on login, so logout hid it from the guest without deleting
        // it.
        assertTrue(main { AccountApi.login(store, "alice", password) }.isSuccess)
        assertEquals(listOf("账号笔记"), store.notes.map { it.title })
        TestUi.waitUntil("settings again") { TestUi.has("退出账号") }
        TestUi.click("退出账号")
        TestUi.click("退出", exact = true)
        TestUi.waitUntil("guest") { store.account == "guest" }
        // Lets pending UI work run before checking that "欢迎回来" stays away now that the guest has
        // been introduced.
        TestUi.idle()
        assertFalse(TestUi.has("欢迎回来"))
    }

    /**
     * A note saved as guest is not in the new account until "一起同步" is chosen in the settings
     * question.
     */
    @Test fun guestNotesJoinTheAccountWhenChosen() {
        store.saveNote(Note(title = "本机笔记一", html = "<p>1</p>"))
        register()
        assertTrue(store.notes.isEmpty())
        settings()
        TestUi.waitUntil("question") { TestUi.has("同步本机内容？") }
        TestUi.click("一起同步")
        TestUi.waitUntil("imported") { store.notes.any { it.title == "本机笔记一" } }
    }

    @Test fun newerReleaseIsFoundAndItsDownloadRefusedForItsCertificate() {
        register()
        // The stand-in's release is signed with its own certificate, not the app's.
        CloudStub.publishRelease(ByteArray(4096), 13, "1.0.12", "ab".repeat(32))
        settings()
        TestUi.click("检查更新")
        TestUi.waitUntil("release") { TestUi.has("发现 1.0.12") }
        TestUi.click("下载更新")
        // The shown text is the message of a Kotlin require that failed without its own message,
        // so the download is stopped by a requirement check.
        TestUi.waitUntil("refusal") { TestUi.has("Failed requirement.") }
        // No apk may remain in the cache's updates folder; orEmpty makes a missing folder count as
        // empty.
        assertTrue(File(context.cacheDir, "updates").listFiles().orEmpty().none { it.extension == "apk" })
    }
}
