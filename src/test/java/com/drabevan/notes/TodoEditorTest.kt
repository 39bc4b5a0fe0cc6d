package com.drabevan.notes

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo
import com.drabevan.notes.feature.TodoCalendar
import com.drabevan.notes.feature.TodoEditor
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodoEditorTest {
    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var activity: ComponentActivity
    private lateinit var store: PreviewStore

    @Before fun setUp() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        store = PreviewStore(activity.applicationContext)
    }

    @After fun tearDown() { ViewRootForTest.onViewCreatedCallback = null }

    // A small driver over the Compose semantics of every window (the dialogs have their own).
    private fun show(content: @Composable () -> Unit) { activity.setContent(content = content); idle() }
    private fun idle(ms: Long = 600) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun shown(text: String) = nodes().any { text in texts(it) }
    private fun click(text: String) { nodes().first { text in texts(it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!(); idle() }
    private fun type(value: String) { nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value)); idle() }
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(40); Thread.sleep(10) }
    }
    private fun io(block: () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    @Test fun newRepeatingTodoIsSavedAndSpawnsItsNextOccurrence() {
        var saved: String? = null
        show { TodoEditor(store, null, {}, { saved = it }) }
        type("明天 开会")
        val tomorrow = LocalDate.now().plusDays(1)
        click(tomorrow.toString())   // the day the parser found
        click("10")                  // hour on the wheel; minutes stay 00
        click("每天")
        click("闹钟提醒")
        click("保存")
        until { saved != null }
        val todo = store.todos.single { it.id == saved }
        assertEquals(tomorrow.atTime(10, 0).toString(), todo.due)
        assertEquals("每天", todo.repeat)
        assertTrue(todo.alarm)
        io { store.completeTodo(todo.id, true) }
        val next = store.todos.single { !it.done }
        assertEquals(todo.id, next.spawnedFrom)
        assertEquals(tomorrow.plusDays(1).atTime(10, 0).toString(), next.due)
    }

    @Test fun editedTodoKeepsItsId() {
        val todo = Todo(text = "买菜")
        io { store.saveTodo(todo) }
        var saved: String? = null
        show { TodoEditor(store, todo, {}, { saved = it }) }
        type("买水果")
        click("保存")
        until { saved != null }
        assertEquals(todo.id, saved)
        assertEquals(listOf("买水果"), store.todos.filter { it.id == todo.id }.map { it.text })
        assertEquals(1, store.todos.size)
    }

    @Test fun deletingTheWholeSeriesRemovesEveryOccurrence() {
        val first = Todo(text = "浇花", due = LocalDate.now().atTime(8, 0).toString(), repeat = "每周")
        io { store.saveTodo(first); store.completeTodo(first.id, true) }
        val next = store.todos.single { !it.done }
        var closed = false
        show { TodoEditor(store, next, { closed = true }, {}) }
        click("删除")
        click("以后全部")
        until { closed }
        assertTrue(store.todos.isEmpty())
    }

    @Test fun calendarShowsATodoOnItsDayAndOpensIt() {
        val day = LocalDate.now().let { if (it.dayOfMonth == 1) it.plusDays(1) else it.withDayOfMonth(1) }
        val todo = Todo(text = "交房租", due = day.atTime(9, 0).toString())
        io { store.saveTodo(todo) }
        var opened: Todo? = null
        show { TodoCalendar(store, {}, { opened = it }) }
        assertTrue(!shown("交房租"))
        click("${day.dayOfMonth}")
        click("交房租")
        until { opened != null }
        assertEquals(todo.id, opened?.id)
    }
}
