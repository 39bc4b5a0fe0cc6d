package com.drabevan.notes

import android.appwidget.AppWidgetManager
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

    @Before fun reset() { TestUi.reset(); DeviceStubs.install() }

    private fun signIn() = TestUi.store().apply {
        activateSession(JSONObject().put("access_token", "a").put("refresh_token", "r")
            .put("account", JSONObject().put("id", UUID.randomUUID().toString()).put("username", "widget")))
    }

    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun layoutOf(id: Int): Int {
        val info = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(shadowOf(manager)) as Map<*, *>)[id]!!
        return (info.javaClass.getDeclaredField("lastRemoteViews").apply { isAccessible = true }.get(info) as RemoteViews).layoutId
    }

    private fun rows(id: Int): List<RemoteViews> = TodoWidgetService.Factory(context, id).run { onCreate(); (0 until count).map(::getViewAt) }

    private fun rowText(row: RemoteViews) = row.apply(context, FrameLayout(context)).findViewById<TextView>(R.id.widget_text).text.toString()

    @Test
    fun eachSizeListsTheAccountsTodosAndARowCompletesIt() {
        val store = signIn()
        store.saveTodo(Todo(text = "买牛奶"))
        store.saveTodo(Todo(text = "交报告"))
        val ids = listOf(LumiWidget::class.java, LumiWideWidget::class.java, LumiTallWidget::class.java)
            .map { shadowOf(manager).createWidget(it, R.layout.todo_widget) }
        manager.updateAppWidgetOptions(ids[0], Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        })
        TestUi.waitUntil("widgets") { ids.all { text(it, R.id.widget_title) == "待办" && text(it, R.id.widget_count) == "2" } }
        // a low widget takes the compact layout, the default size the full one
        assertEquals(listOf(R.layout.todo_widget_compact, R.layout.todo_widget, R.layout.todo_widget), ids.map(::layoutOf))
        ids.forEach { id -> assertEquals(setOf("买牛奶", "交报告"), rows(id).map(::rowText).toSet()) }

        val milk = store.todos.first { it.text == "买牛奶" }
        val fillIn = Intent().putExtra("id", milk.id).putExtra("account", store.account).putExtra("complete", true)
        WidgetActionReceiver().onReceive(context, Intent("com.drabevan.notes.WIDGET_ACTION").putExtras(fillIn))
        TestUi.waitUntil("completed from the widget") { store.todos.first { it.id == milk.id }.done }
        TestUi.waitUntil("list updated") { rows(ids[1]).map(::rowText) == listOf("交报告") && text(ids[1], R.id.widget_count) == "1" }
    }

    @Test
    fun plusOpensTheTodoEditorAndAGuestSeesTheSignInText() {
        val id = shadowOf(manager).createWidget(LumiWidget::class.java, R.layout.todo_widget)
        TestUi.waitUntil("guest widget") { text(id, R.id.widget_empty) == "登录启明便签后显示待办" }
        val store = signIn()
        TestUi.waitUntil("bound after sign-in") { text(id, R.id.widget_title) == "待办" }
        shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_add).performClick()
        val add = shadowOf(context).nextStartedActivity
        assertTrue(add.getBooleanExtra("new-todo", false) && add.getStringExtra("account") == store.account)
        TestUi.launch(add)
        TestUi.waitUntil("todo editor") { TestUi.has("保存") }
    }
}
