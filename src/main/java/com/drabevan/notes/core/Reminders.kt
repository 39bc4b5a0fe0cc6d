package com.drabevan.notes.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drabevan.notes.MainActivity
import com.drabevan.notes.R
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Schedules one exact alarm per open todo with a due time. A snooze is stored as
 * "snooze:<id>:<due>" with the epoch milliseconds it moves that occurrence to; an empty value
 * clears it. The request codes scheduled last are kept in SharedPreferences so the next rebuild
 * or cancelAll can take them back.
 */
object Reminders {
    const val CHANNEL = "lumi-timed-reminders"
    const val ACTION = "com.drabevan.notes.REMIND"

    private fun preferences(context: Context) =
        context.getSharedPreferences("lumi-reminders", Context.MODE_PRIVATE)

    private fun code(account: String, id: String) = "$account|$id".hashCode()

    /** Notifications carry this tag, so rebuild and cancelAll find them again. */
    private fun tag(account: String, id: String) = "reminder:$account:$id"

    private fun pending(context: Context, code: Int, intent: Intent) =
        PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun ensureQuietChannel(context: Context) {
        // The channel neither rings nor vibrates, but stays high so the banner shows.
        val channel = NotificationChannel(CHANNEL, "到点提醒（无声）", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null)
            enableVibration(false)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * replace cancels what the previous rebuild scheduled before the store's todos are scheduled
     * again; paused reminders schedule nothing.
     */
    fun rebuild(context: Context, store: PreviewStore, replace: Boolean) = synchronized(this) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val account = store.account
        val open = store.todos.toList().filter { it.active && !it.done && it.due != null }
        val snoozes = store.disk { store.database.dao().snoozes() }.associate { it.key to it.value }
        val now = System.currentTimeMillis()
        val paused = store.value("pause-reminders") == "true"
        if (replace) cancelScheduled(context)
        val codes = mutableSetOf<String>()
        if (!paused) open.forEach { todo ->
            val due = runCatching { LocalDateTime.parse(todo.due).atZone(ZoneId.of(todo.zone)).toInstant().toEpochMilli() }.getOrNull() ?: return@forEach
            // A snooze counts only for the occurrence it was made for.
            val at = snoozes["snooze:${todo.id}:${todo.due}"]?.toLongOrNull() ?: due
            if (at <= now) return@forEach
            val code = code(account, todo.id)
            val operation = pending(context, code, Intent(context, ReminderReceiver::class.java).setAction(ACTION)
                .putExtra("account", account).putExtra("id", todo.id).putExtra("due", todo.due))
            if (ReminderAccess.exact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
            codes += code.toString()
        }
        preferences(context).edit().putStringSet("scheduled", codes + if (replace) emptySet() else preferences(context).getStringSet("scheduled", emptySet()).orEmpty()).apply()
        // Notifications of todos that are no longer open go away.
        val notifications = context.getSystemService(NotificationManager::class.java)
        val shown = open.map { tag(account, it.id) }.toSet()
        notifications.activeNotifications.filter { it.tag?.startsWith("reminder:") == true && it.tag !in shown }
            .forEach { notifications.cancel(it.tag, it.id) }
    }

    fun cancelAll(context: Context, store: PreviewStore) = synchronized(this) {
        cancelScheduled(context)
        preferences(context).edit().remove("scheduled").apply()
        val notifications = context.getSystemService(NotificationManager::class.java)
        notifications.activeNotifications.filter { it.tag?.startsWith("reminder:${store.account}:") == true }
            .forEach { notifications.cancel(it.tag, it.id) }
    }

    private fun cancelScheduled(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java)
        preferences(context).getStringSet("scheduled", emptySet()).orEmpty().forEach { code ->
            // Extras play no part in matching, so an intent with the same action and code finds it.
            val operation = pending(context, code.toInt(), Intent(context, ReminderReceiver::class.java).setAction(ACTION))
            manager.cancel(operation)
            operation.cancel()
        }
    }

    /** Moves the ringing occurrence 5 minutes from now and schedules it again. */
    internal fun snooze(context: Context, account: String, id: String, due: String) {
        val store = PreviewStore.get(context)
        synchronized(store.gate) {
            if (store.account != account) return
            store.value("snooze:$id:$due", (System.currentTimeMillis() + 5 * 60_000L).toString())
        }
        rebuild(context, store, true)
    }

    /** Runs when a scheduled alarm goes off: rings for an alarm todo, posts a quiet notification otherwise. */
    internal fun fire(context: Context, intent: Intent) {
        val store = PreviewStore.get(context)
        val account = intent.getStringExtra("account") ?: return
        val id = intent.getStringExtra("id") ?: return
        val due = intent.getStringExtra("due") ?: return
        // A todo completed, moved, or of another account since scheduling no longer reminds.
        if (store.account != account || store.value("pause-reminders") == "true") return
        val todo = store.todos.toList().firstOrNull { it.id == id && it.active && !it.done && it.due == due } ?: return
        if (!store.value("snooze:$id:$due").isNullOrEmpty()) store.value("snooze:$id:$due", "")
        if (todo.alarm) {
            ContextCompat.startForegroundService(context, AlarmRingService.actionIntent(context, "RING", account, id, due).putExtra("text", todo.text))
            return
        }
        ensureQuietChannel(context)
        val code = code(account, id)
        val open = PendingIntent.getActivity(context, code, Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("todo", id).putExtra("account", account),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val complete = pending(context, code, Intent(context, WidgetActionReceiver::class.java)
            .setAction("com.drabevan.notes.COMPLETE").putExtra("account", account).putExtra("id", id))
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(todo.text)
            .setContentText("待办已到提醒时间")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, "完成", complete)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(tag(account, id), 1, notification)
    }
}

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Reminders.ACTION) return
        // goAsync keeps the broadcast alive while the store is read off the main thread.
        val result = goAsync()
        Thread { try { Reminders.fire(context, intent) } finally { result.finish() } }.start()
    }
}
