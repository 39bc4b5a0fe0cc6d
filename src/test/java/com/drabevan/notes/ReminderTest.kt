package com.drabevan.notes

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.drabevan.notes.core.AlarmRingService
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Reminders
import com.drabevan.notes.core.Todo
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use shadows the system service of the current application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var store: PreviewStore

    @Before fun setUp() {
        TestUi.reset()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        store = TestUi.store()
    }

    /**
     * Due one hour ahead, cut to whole minutes: at 14:37:22 the due is 15:37:00, stored as
     * "…T15:37". The returned epoch millis, in the system zone, is the trigger time the alarm must
     * match.
     */
    private fun todo(text: String, alarm: Boolean = false): Pair<Todo, Long> {
        val due = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES)
        val todo = Todo(text = text, due = due.toString(), alarm = alarm)
        store.saveTodo(todo)
        return todo to due.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /**
     * Fails unless exactly one alarm is scheduled.
     */
    private fun fire() = alarms.fireAlarm(alarms.scheduledAlarms.single())

    @Test fun dueTodoIsScheduledAndFiringPostsTheNotification() {
        val (_, at) = todo("交周报")
        assertEquals(at, alarms.scheduledAlarms.single().triggerAtMs)
        fire()
        // Posting may finish off the test thread, so the check waits on the title extra.
        TestUi.waitUntil("the reminder") { notifications.allNotifications.any { it.extras.getString("android.title") == "交周报" } }
        val posted = notifications.allNotifications.single()
        assertEquals(Reminders.CHANNEL, posted.channelId)
        assertEquals("完成", posted.actions.single().title)
    }

    @Test fun completingOrDeletingCancelsTheAlarm() {
        val (first, _) = todo("一")
        val (second, _) = todo("二")
        assertEquals(2, alarms.scheduledAlarms.size)
        store.completeTodo(first.id, true)
        store.deleteTodo(second.id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun alarmTodoRingsAndTheScreenStopsSnoozesAndCompletes() {
        val (todo, _) = todo("起床", alarm = true)
        fire()
        TestUi.waitUntil("the ring service") { shadowOf(app).peekNextStartedService() != null }
        val ring = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AlarmRingService::class.java, ring).create().startCommand(0, 1)
        val due = todo.due!!
        assertTrue(AlarmRingService.isRinging(store.account, todo.id, due))
        assertTrue(shadowOf(service.get()).lastForegroundNotification.fullScreenIntent != null)

        // Opens AlarmActivity from the intent saved in the foreground notification's full-screen
        // PendingIntent, then clicks the button and expects the activity to finish. It then hands
        // the service the intent the button started, and tears the activity down.
        fun press(label: String) {
            val screen = shadowOf(shadowOf(service.get()).lastForegroundNotification.fullScreenIntent).savedIntent
            val activity = Robolectric.buildActivity(AlarmActivity::class.java, screen).setup()
            TestUi.idle()
            TestUi.click(label)
            assertTrue(activity.get().isFinishing)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            activity.pause().stop().destroy()
        }

        press("停止响铃")
        assertFalse(AlarmRingService.isRinging(store.account, todo.id, due))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Each earlier press ended the ringing, so the original intent is sent again first.
        service.withIntent(ring).startCommand(0, 3)
        press("稍后5分钟")
        assertFalse(AlarmRingService.isRinging(store.account, todo.id, due))
        // The snooze alarm lies about 5 min ahead. The lower bound of 290 000 ms allows for time
        // spent since it was scheduled.
        TestUi.waitUntil("the snooze") { alarms.scheduledAlarms.singleOrNull()?.triggerAtMs?.let { it - System.currentTimeMillis() in 290_000..300_000 } == true }

        service.withIntent(ring).startCommand(0, 4)
        press("完成待办")
        // Completion is applied asynchronously, so the test waits for done.
        TestUi.waitUntil("the completion") { store.todos.first { it.id == todo.id }.done }
        assertFalse(AlarmRingService.isRinging(store.account, todo.id, due))
    }

    @Test fun bootSchedulesAgainUnlessPaused() {
        todo("续费")
        // Clearing every alarm stands in for a reboot.
        app.getSystemService(AlarmManager::class.java).cancelAll()
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        TestUi.waitUntil("the rebuild") { alarms.scheduledAlarms.size == 1 }
        store.value("pause-reminders", "true")
        // With the pause flag stored, rebuild schedules nothing.
        Reminders.rebuild(app, store, true)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
