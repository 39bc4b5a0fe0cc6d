/*
 * Tests NoteEditor and OfflineEditor in a WebView that runs no script. The tests play the page's
 * part by calling the LumiNative interface with ready and state, and by answering the last
 * evaluated script's callback. setUp replaces the window recomposer factory so infinite frame
 * loops are parked. It also seeds one note in folder 工作 with skin mint. tearDown restores the
 * lifecycle-aware factory, so later test classes get the normal recomposer. Editors are opened
 * either in a bare ComponentActivity or from MainActivity's home screen.
 */
package com.drabevan.notes

import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import androidx.compose.runtime.mutableStateOf
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.RichDocument
import com.drabevan.notes.feature.NoteEditor
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoteEditorTest {
    private val store get() = TestUi.store()
    /**
     * Assigned by openHere, openFromHome or the test itself before web() or shadowOf(activity) is
     * used; web() searches this activity's window by default.
     */
    private lateinit var activity: ComponentActivity
    /**
     * Set only by the editor's close callback; the trash test waits for it.
     */
    private var closed = false

    @OptIn(InternalComposeUiApi::class)
    @Before fun setUp() {
        // An open popup menu polls its position every frame, which never ends under Robolectric's
        // paused looper; like the Compose test rule, park such infinite frame loops.
        WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                // Suspends until cancelled, so the infinite block is never started and no frame
                // loop keeps the looper busy.
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
        TestUi.reset()
        // Exactly one note is saved, which openHere relies on through notes.single().
        store.folders.add("工作"); store.persist()
        store.saveNote(Note(title = "旧标题", html = "", folder = "工作", skin = "mint"))
    }

    private fun openHere() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The close callback only records that the editor asked to close.
        activity.setContent { NoteEditor(store.notes.single(), store, { closed = true }) }
        TestUi.idle()
    }

    @OptIn(InternalComposeUiApi::class)
    @After fun tearDown() { WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware) }

    /**
     * Returns the first WebView in a depth-first walk, or null while none is attached, which the
     * waits for the editor rely on.
     */
    private fun web(view: View = activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { web(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Base64 image bytes shared by the camera and gallery tests, decoded with flags 0 where used.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg=="

    /**
     * A full state report as the page sends it: html, text, the doc tree, empty media and undo
     * flags. Here changed is true, while the undo test sends a copy with changed false.
     */
    private val state = JSONObject().put("schemaVersion", 3).put("html", "<p>买菜</p>").put("text", "买菜").put("changed", true)
        .put("doc", JSONObject("""{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"买菜"}]}]}"""))
        .put("media", org.json.JSONArray()).put("canUndo", true).put("canRedo", false).put("inTable", false).toString()

    /** The page says it is ready and takes its document, as editor.js does. */
    private fun load() {
        // After ready the editor evaluates a script to give the page its document; answering that
        // callback with null completes the exchange.
        bridge("ready")
        TestUi.idle()
        shadowOf(web()).lastEvaluatedJavascriptCallback!!.onReceiveValue("null")
    }

    /** The page reports its document through the LumiNative bridge, as editor.js does. */
    private fun report(value: String = state) {
        bridge("state", value)
        TestUi.idle()
    }

    /** Calls the LumiNative interface that the shown editor view hands its page. */
    private fun bridge(method: String, vararg arguments: String) {
        // Looks up the object registered under LumiNative in the found WebView; with no WebView
        // shown this fails.
        val bridge = shadowOf(web()).getJavascriptInterface("LumiNative")
        // Finds a public method by name with one String parameter per argument and invokes it, so
        // bridge("state", value) calls state(String).
        bridge.javaClass.getMethod(method, *arguments.map { String::class.java }.toTypedArray()).apply { isAccessible = true }.invoke(bridge, *arguments)
    }

    /** Opens the note from the home screen of MainActivity, as a user does. */
    private fun openFromHome(): ActivityController<MainActivity> {
        // Skip the first-run reset, the introduction and the reminder guide so the home shows at once.
        store.context.getSharedPreferences("lumi-p3-test-reset", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        store.context.getSharedPreferences("lumi-permission-guide", Context.MODE_PRIVATE).edit().putInt("introduced-version", 3).commit()
        store.value("account-introduction", "shown")
        val controller = TestUi.launch()
        // activity now points at MainActivity, so web() and shadowOf(activity) work on its window.
        activity = controller.get()
        TestUi.click("笔记", exact = true)
        TestUi.waitUntil("the note card") { TestUi.has("旧标题") }
        TestUi.click("旧标题")
        // The editor counts as open once a WebView is in the window.
        TestUi.waitUntil("the editor") { web() != null }
        return controller
    }

    @Test fun noteOpenedFromHomeTakesTheBridgeStateAndIsSavedOnClose() {
        openFromHome()
        // The state report reaches the editor before the title is edited.
        report()
        // The title field is found by its current text.
        TestUi.input("旧标题", "周末计划")
        activity.onBackPressedDispatcher.onBackPressed()
        TestUi.idle()
        // Back flushes the page first; its snapshot answers the evaluated script.
        shadowOf(web()).lastEvaluatedJavascriptCallback!!.onReceiveValue(JSONObject.quote(state))
        TestUi.waitUntil("the saved note back on the home screen") { store.notes.single().title == "周末计划" && TestUi.has("新建笔记") && TestUi.has("周末计划") }
        val note = store.notes.single()
        // Folder and skin survive the save, while html and blocks come from the snapshot that
        // answered the flush.
        assertEquals(listOf("工作", "mint", "<p>买菜</p>"), listOf(note.folder, note.skin, note.html))
        assertEquals("买菜", JSONObject(note.blocks).getJSONObject("doc").getJSONArray("content").getJSONObject(0)
            .getJSONArray("content").getJSONObject(0).getString("text"))
    }

    @Test fun photoTakenWhileTheActivityIsRecreatedIsStillInserted() {
        val controller = openFromHome()
        TestUi.click("添加内容"); TestUi.click("拍摄", exact = true)
        // Taken before recreation, so the intent and request code can be replayed to the new
        // activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity is recreated while the camera app is open; the camera then hands back its photo.
        activity = controller.recreate().get()
        TestUi.waitUntil("the reopened editor") { web() != null }
        // The output Uri the editor put in the camera intent; the photo bytes are registered under
        // it.
        val photo = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(Base64.decode(png, 0)))
        // The result goes to the recreated activity with an empty Intent, since the photo is in
        // the output Uri.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent())
        // The photo is copied before the new page has loaded; it goes in once the page has its document.
        TestUi.waitUntil("the copied photo") { store.mediaDirectory.listFiles()!!.isNotEmpty() }
        load()
        // The script sent after load carries an image node.
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.contains("\"image\""))
    }

    /**
     * Changing which note is passed in must give it its own editor view, so the next state report
     * saves into the second note and not the first.
     */
    @Test fun anotherNotePassedInGetsItsOwnEditorView() {
        store.saveNote(Note(title = "第二篇", html = "", folder = "工作", skin = "mint"))
        val shown = mutableStateOf(store.notes.first { it.title == "旧标题" })
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NoteEditor(shown.value, store, { closed = true }) }
        TestUi.idle()
        shown.value = store.notes.first { it.title == "第二篇" }
        TestUi.idle()
        report()
        TestUi.waitUntil("the second note saved") { store.notes.first { it.title == "第二篇" }.html == "<p>买菜</p>" }
    }

    @Test fun undoingBackToTheOpenedTextIsSavedToo() {
        openHere()
        report()
        // The first report is saved, so the undo that follows is a real change from stored
        // content.
        TestUi.waitUntil("the edit saved") { store.notes.single().html == "<p>买菜</p>" }
        // The page reports an undo back to the text the note opened with as unchanged.
        report(JSONObject(state).put("html", "").put("text", "").put("changed", false).put("doc", JSONObject("{\"type\":\"doc\"}")).toString())
        TestUi.waitUntil("the undo saved") { store.notes.single().html == "" }
    }

    /**
     * Flushes and then destroys the editor before the page answers. The flush callback still runs,
     * but the late snapshot must not call onChange or set state.
     */
    @Test fun snapshotAnsweredAfterTheEditorIsGoneIsDropped() {
        val editor = OfflineEditor(store.context, store, null)
        var changes = 0; var done = false
        editor.onChange = { changes++ }
        val view = editor.create()
        editor.flush { done = true }
        editor.destroy()
        shadowOf(view).lastEvaluatedJavascriptCallback!!.onReceiveValue(JSONObject.quote(state))
        // In order: the flush finished, onChange never ran, state stayed null.
        assertEquals(listOf(true, 0, null), listOf(done, changes, editor.state))
    }

    @Test fun sizeInPixelsKeepsItsUnitThroughTheRichDocument() {
        // 30 on characters 0 to 2 through the int constructor, which measures in pixels, so dip is
        // false.
        val text = SpannableString("大字").apply { setSpan(AbsoluteSizeSpan(30), 0, 2, 0) }
        // An encode and decode round trip must yield exactly one size span over the text.
        val size = RichDocument.decode(RichDocument.encode(text)).getSpans(0, 2, AbsoluteSizeSpan::class.java).single()
        assertEquals(30 to false, size.size to size.dip)
    }

    @Test fun pickedImageLandsInTheMediaFolderAndIsServed() {
        openHere()
        load()
        val png = Base64.decode(png, 0)
        // Any content Uri works; the resolver shadow serves the image bytes for it.
        val picked = Uri.parse("content://gallery.test/images/1")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        TestUi.click("添加内容"); TestUi.click("相册", exact = true)
        val request = shadowOf(activity).nextStartedActivityForResult
        // receiveResult matches the result to the started request by its intent and delivers the
        // picked Uri as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        TestUi.waitUntil("the inserted image") { shadowOf(web()).lastEvaluatedJavascript.orEmpty().contains("\"image\"") }
        // Exactly one file is copied into the media folder, and the insert script names it.
        val name = store.mediaDirectory.listFiles()!!.single().name
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.contains(name))
        // The WebView client answers a GET for the file under the lumi.local media path; the
        // request supplies only what such a call reads.
        val served = shadowOf(web()).webViewClient.shouldInterceptRequest(web()!!, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://lumi.local/media/$name")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        assertEquals("image/png", served.mimeType)
        // The served body is byte-for-byte the picked image.
        assertArrayEquals(png, served.data.readBytes())
    }

    @Test fun trashFromTheEditorMovesTheNoteToTheBinAndLeavingKeepsItThere() {
        openHere()
        // The more menu's delete action asks for confirmation before the note is moved.
        TestUi.click("笔记更多"); TestUi.click("删除笔记")
        // An edit not yet saved is pending when the note goes to the bin.
        report()
        TestUi.click("删除", exact = true)
        TestUi.waitUntil("the trashed note") { closed && store.notes.single().trashAt != null }
        // Leaving the editor saves once more unless the note was trashed.
        activity.setContent {}
        TestUi.idle()
        // The note is still in the bin after the editor is gone.
        assertTrue(store.notes.single().trashAt != null)
    }
}
