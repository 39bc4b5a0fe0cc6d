package com.drabevan.notes

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.drabevan.notes.core.LumiTallWidget
import com.drabevan.notes.core.LumiWideWidget
import com.drabevan.notes.core.LumiWidget
import com.drabevan.notes.core.Todo
import com.drabevan.notes.core.TodoWidgetService
import com.drabevan.notes.core.WidgetActionReceiver
import com.drabevan.notes.stubs.DeviceStubs
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(context)

    @Before fun reset() {
        TestUi.reset(); DeviceStubs.install()
        // each update builds new views, so the widget thread's own (looper-less) attempt never shares them
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
    }

    /**
     * The JSON has the shape of a login reply, and the random account id differs on every call.
     */
    private fun signIn() = TestUi.store().apply {
        activateSession(JSONObject().put("access_token", "a").put("refresh_token", "r")
            .put("account", JSONObject().put("id", UUID.randomUUID().toString()).put("username", "widget")))
    }

    /** A widget as a launcher adds it, with its size in the options. */
    private fun widget(provider: Class<out AppWidgetProvider>, width: Int, height: Int) = shadowOf(manager).createWidget(provider, R.layout.todo_widget).also {
        // The size goes into the min-width and min-height options; the test below expects a height
        // of 110 to give the compact layout.
        manager.updateAppWidgetOptions(it, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        })
    }

    /**
     * The refresh that onUpdate and every store change queue, run where a launcher applies RemoteViews: on
     * the main thread (Robolectric applies them in the calling thread, and the widget thread has no looper).
     */
    private fun render(bindNew: Boolean = false) {
        // Reflection wraps any exception thrown inside refreshNow in an InvocationTargetException,
        // so a failing render surfaces as that.
        LumiWidget.Companion::class.java.getDeclaredMethod("refreshNow", Context::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(LumiWidget.Companion, context, bindNew)
    }

    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun layoutOf(id: Int): Int {
        // widgetInfos and lastRemoteViews are private fields of Robolectric's shadow, read by
        // reflection; the !! fails the test for an id the shadow never created.
        val info = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(shadowOf(manager)) as Map<*, *>)[id]!!
        return (info.javaClass.getDeclaredField("lastRemoteViews").apply { isAccessible = true }.get(info) as RemoteViews).layoutId
    }

    /**
     * Makes a new factory on each call and runs onCreate before count is read, as a host would.
     */
    private fun rows(id: Int): List<RemoteViews> = TodoWidgetService.Factory(context, id).run { onCreate(); (0 until count).map(::getViewAt) }

    /**
     * Inflates the row into a throwaway FrameLayout parent only to read its text.
     */
    private fun rowText(row: RemoteViews) = row.apply(context, FrameLayout(context)).findViewById<TextView>(R.id.widget_text).text.toString()

    @Test
    fun eachSizeListsTheAccountsTodosAndARowCompletesIt() {
        val store = signIn()
        store.saveTodo(Todo(text = "买牛奶"))
        store.saveTodo(Todo(text = "交报告"))
        // There are three providers at three sizes; only the 110-high one is expected to take the
        // compact layout.
        val ids = listOf(widget(LumiWidget::class.java, 250, 110), widget(LumiWideWidget::class.java, 320, 180), widget(LumiTallWidget::class.java, 250, 250))
        render(bindNew = true)
        assertTrue(ids.all { text(it, R.id.widget_title) == "待办" && text(it, R.id.widget_count) == "2" })
        // a low widget takes the compact layout, the default size the full one
        assertEquals(listOf(R.layout.todo_widget_compact, R.layout.todo_widget, R.layout.todo_widget), ids.map(::layoutOf))
        ids.forEach { id -> assertEquals(setOf("买牛奶", "交报告"), rows(id).map(::rowText).toSet()) }

        val milk = store.todos.first { it.text == "买牛奶" }
        val fillIn = Intent().putExtra("id", milk.id).putExtra("account", store.account).putExtra("complete", true)
        WidgetActionReceiver().onReceive(context, Intent("com.drabevan.notes.WIDGET_ACTION").putExtras(fillIn))
        TestUi.waitUntil("completed from the widget") { store.todos.first { it.id == milk.id }.done }
        // render runs inside the polled block, so each try reads views built after the latest
        // store state.
        TestUi.waitUntil("list updated") { render(); rows(ids[1]).map(::rowText) == listOf("交报告") && text(ids[1], R.id.widget_count) == "1" }
    }

    @Test
    fun plusOpensTheTodoEditorAndAGuestSeesTheSignInText() {
        val id = widget(LumiWidget::class.java, 250, 180)
        // This renders while signed out, so the empty view is expected to carry the guest text.
        render(bindNew = true)
        assertEquals("登录启明便签后显示待办", text(id, R.id.widget_empty))
        val store = signIn()
        render()
        assertEquals("待办", text(id, R.id.widget_title))
        // Clicking the applied view fires its pending intent, and
        // shadowOf(context).nextStartedActivity returns the activity it started.
        shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_add).performClick()
        val add = shadowOf(context).nextStartedActivity
        assertTrue(add.getBooleanExtra("new-todo", false) && add.getStringExtra("account") == store.account)
        val app = TestUi.launch(add)
        TestUi.waitUntil("todo editor") { TestUi.has("要做什么？") }
        // The launched app is torn down and the looper idled before the test ends.
        app.pause().stop().destroy()
        TestUi.idle()
    }
}
