package com.drabevan.notes

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.drabevan.notes.TestUi.click
import com.drabevan.notes.TestUi.has
import com.drabevan.notes.TestUi.waitUntil
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo
import com.drabevan.notes.feature.TodoCalendar
import com.drabevan.notes.feature.TodoEditor
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoEditorTest {
    private lateinit var store: PreviewStore
    /**
     * Built per test instance but only set up inside show.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @Before fun setUp() { TestUi.reset(); store = TestUi.store() }

    // Compose work still pending when a test ends (the new-todo editor's keyboard wait polls until
    // its window has focus) stalls the next test's UI: ending the activity stops it.
    @After fun tearDown() { activity.pause().stop().destroy(); TestUi.idle() }

    /**
     * Sets the composable as content and waits until any text is on screen.
     */
    private fun show(content: @Composable () -> Unit) {
        activity.setup().get().setContent(content = content)
        waitUntil("the dialog") { TestUi.texts().isNotEmpty() }
    }
    // The store's writes go to Room, which refuses the main thread.
    private fun io(block: () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    @Test fun newRepeatingTodoIsSavedAndSpawnsItsNextOccurrence() {
        var saved: String? = null
        show { TodoEditor(store, null, {}, { saved = it }) }
        TestUi.input("要做什么？", "明天 开会")
        val tomorrow = LocalDate.now().plusDays(1)
        click(tomorrow.toString(), exact = true)   // the day the parser found
        click("10", exact = true)                  // hour on the wheel; minutes stay 00
        click("每天")
        click("闹钟提醒")
        click("保存")
        waitUntil { saved != null }
        val todo = store.todos.single { it.id == saved }
        // Due is tomorrow at 10:00 in ISO form, from the clicked day and hour.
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
        // The field is found by its current content.
        TestUi.input("买菜", "买水果")
        click("保存")
        waitUntil { saved != null }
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
        waitUntil { closed }
        // Both the spawned occurrence and the completed original are gone.
        assertTrue(store.todos.isEmpty())
    }

    @Test fun calendarShowsATodoOnItsDayAndOpensIt() {
        val day = LocalDate.now().let { if (it.dayOfMonth == 1) it.plusDays(1) else it.withDayOfMonth(1) }
        val todo = Todo(text = "交房租", due = day.atTime(9, 0).toString())
        io { store.saveTodo(todo) }
        var opened: Todo? = null
        var closed = false
        show { TodoCalendar(store, { closed = true }, { opened = it }) }
        assertFalse(has("交房租"))
        // Exact matching keeps the day number from matching longer labels that contain it.
        click("${day.dayOfMonth}", exact = true)
        click("交房租")
        waitUntil { opened != null }
        assertEquals(todo.id, opened?.id)
        assertTrue(closed)
    }
}
