package com.drabevan.notes

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.drabevan.notes.core.Todo
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = TestUi.store()

    @Before fun setUp() {
        TestUi.reset()
        // Skip the first-run reset, the introduction and the reminder guide so the home shows at once.
        context.getSharedPreferences("lumi-p3-test-reset", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit()
        context.getSharedPreferences("lumi-permission-guide", Context.MODE_PRIVATE).edit().putInt("introduced-version", 3).commit()
        store.value("account-introduction", "shown")
    }

    /**
     * Every activity a test launched through launch, in order, for tearDown to close.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    private fun launch(intent: Intent? = null) = TestUi.launch(intent).also { launched += it }

    /** Leaves no frame pending: Compose's main dispatcher stalls in later tests if one is dropped. */
    @After fun tearDown() {
        // Controllers already destroyed, such as the one the drag test restarts, are skipped so
        // none is destroyed twice.
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        TestUi.idle(30)
    }

    /**
     * first throws NoSuchElementException when no node has the tag, failing the test at that step.
     */
    private fun tagged(tag: String): SemanticsNode = TestUi.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    /**
     * Calls the node's OnClick semantics action directly instead of sending touches, then idles so
     * its effects show; a node without OnClick fails on the config lookup.
     */
    private fun clickTag(tag: String) { tagged(tag).config[SemanticsActions.OnClick].action!!(); TestUi.idle() }
    private fun shownTag(tag: String) = TestUi.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    private fun todo(text: String) = Todo(text = text).also { store.saveTodo(it) }
    /**
     * Reads done from the store, so it reflects what was saved and not what is drawn.
     */
    private fun done(id: String) = store.todos.first { it.id == id }.done
    private fun settled() = store.completionFeedback.isEmpty()

    @Test fun newNoteShowsInAllAndItsFolderThenGoesToTrashAndBack() {
        // The folder is added and persisted before launch, so the notes tab lists it from the
        // start.
        store.folders.add("工作"); store.persist()
        val app = launch()
        TestUi.click("笔记", exact = true)
        TestUi.waitUntil("the notes tab") { TestUi.has("工作") }
        TestUi.click("工作", exact = true)
        TestUi.click("新建笔记")
        TestUi.waitUntil("the new note") { store.notes.size == 1 }
        val note = store.notes.single()
        // A note created while a folder is selected is saved into that folder.
        assertEquals("工作", note.folder)
        closeEditor(app)
        TestUi.waitUntil("the note in its folder") { shownTag("note:${note.id}") }
        TestUi.click("全部", exact = true)
        TestUi.waitUntil("the note in 全部") { shownTag("note:${note.id}") }
        // The new note has no title, so its card is found by "无标题".
        TestUi.longClick("无标题")
        TestUi.click("删除", exact = true)
        TestUi.waitUntil("the note leaves 全部") { !shownTag("note:${note.id}") }
        TestUi.click("回收站", exact = true)
        TestUi.waitUntil("the note in 回收站") { shownTag("note:${note.id}") }
        TestUi.click("无标题")
        TestUi.click("恢复", exact = true)
        TestUi.click("全部", exact = true)
        // Restored means shown again under "全部" and with trashAt cleared in the store.
        TestUi.waitUntil("the note back in 全部") { shownTag("note:${note.id}") && store.notes.single().trashAt == null }
    }

    /** The WebView runs no JavaScript here: back asks the editor for its content, answered as empty. */
    private fun closeEditor(app: ActivityController<MainActivity>) {
        app.get().onBackPressedDispatcher.onBackPressed()
        TestUi.idle()
        // Walks the view tree depth first and collects WebViews at any depth.
        fun webViews(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Each WebView's last script callback gets the string null, which lets the editor close
        // without content.
        webViews(app.get().window.decorView).forEach { shadowOf(it).lastEvaluatedJavascriptCallback?.onReceiveValue("null") }
        TestUi.waitUntil("the home") { TestUi.has("新建笔记") }
    }

    /**
     * Two taps on the check box turn done on and then off; each wait also needs completionFeedback
     * empty, so the second tap starts from a settled state.
     */
    @Test fun tapCompletesATodoAndTapAgainUndoesIt() {
        val item = todo("买菜")
        launch()
        TestUi.waitUntil("the todo") { TestUi.has("买菜") }
        clickTag("check:${item.id}")
        TestUi.waitUntil("completed") { done(item.id) && settled() }
        clickTag("check:${item.id}")
        TestUi.waitUntil("undone") { !done(item.id) && settled() }
    }

    @Test fun batchEditCompletesThenDeletesTwoTodos() {
        val first = todo("甲事")
        val second = todo("乙事")
        launch()
        TestUi.waitUntil("the todos") { TestUi.has("乙事") }
        TestUi.longClick("甲事")
        TestUi.click("乙事")
        TestUi.click("完成", exact = true)
        TestUi.waitUntil("both completed") { done(first.id) && done(second.id) }
        TestUi.longClick("甲事")
        TestUi.click("乙事")
        TestUi.click("删除", exact = true)
        TestUi.waitUntil("both deleted") { store.todos.isEmpty() && !TestUi.has("甲事") }
    }

    @Test fun draggedTodoKeepsItsPlaceAfterRestart() {
        listOf("一", "二", "三").forEach { todo("待办$it") }
        val before = store.todos.map { it.text }
        val app = launch()
        TestUi.waitUntil("the todos") { TestUi.has(before.last()) }
        // Drag the last todo's handle up by two rows and let go.
        val handles = TestUi.nodes().filter { TestUi.label(it) == "拖动排序" }.map { it.boundsInWindow.center }
        // Row height is the gap between the first two handles; the check after the down event
        // requires more than 20 pixels, or the rows were not laid out.
        val rowHeight = handles[1].y - handles[0].y
        val start = handles.last()
        val view = app.get().window.decorView
        // Every event shares this down time, as the events of one gesture must.
        val downAt = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, start.x, y, 0))
            TestUi.idle(1)
        }
        touch(MotionEvent.ACTION_DOWN, start.y)
        check(rowHeight > 20f) { "rows at $handles" }
        (1..12).forEach { step -> touch(MotionEvent.ACTION_MOVE, start.y - step * rowHeight * 2.2f / 12) }
        touch(MotionEvent.ACTION_UP, start.y - rowHeight * 2.2f)
        // The dragged item goes first and the others keep their order: a store list A, B, C
        // becomes C, A, B.
        val moved = listOf(before.last()) + before.dropLast(1)
        TestUi.waitUntil("the new order") { store.todos.map { it.text } == moved }
        app.pause().stop().destroy()
        // Reset before relaunching, so the order shown must come from what was persisted.
        TestUi.reset()
        launch()
        TestUi.waitUntil("the todos again") { TestUi.has(before.first()) }
        val shown = TestUi.texts().filter { it in before }
        assertEquals(moved, shown)
    }

    @Test fun widgetIntentWithTodoOpensThatTodo() {
        val item = todo("取快递")
        launch(Intent(context, MainActivity::class.java).putExtra("todo", item.id).putExtra("account", store.account))
        TestUi.waitUntil("the todo editor") {
            TestUi.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "取快递" }
        }
        assertTrue(TestUi.has("取快递"))
    }
}
