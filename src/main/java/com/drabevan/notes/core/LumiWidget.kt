package com.drabevan.notes.core

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.drabevan.notes.MainActivity
import com.drabevan.notes.R
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

open class LumiWidget : AppWidgetProvider() {
    companion object {
        /**
         * A single worker thread runs every refresh and every goAsync finish in submission order.
         * Because it is a daemon, it does not keep the process alive.
         */
        private val updates = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "lumi-widget").apply { isDaemon = true }
        }
        /**
         * Set while a refresh task waits in the queue, so a burst of calls collapses into one
         * task.
         */
        private val queued = AtomicBoolean(false)
        /**
         * A bind request that stays set through coalescing and is consumed by the next task that
         * runs.
         */
        private val bindRequested = AtomicBoolean(false)

        fun refresh(context: Context, bindNew: Boolean = false) {
            val appContext = context.applicationContext
            if (bindNew) bindRequested.set(true)
            // If a task is already waiting, it will read the current store and bind flag when it
            // runs, so this call adds nothing.
            if (!queued.compareAndSet(false, true)) return
            updates.execute {
                // Cleared before the work starts, so a change that arrives mid-render queues one
                // more pass instead of being lost.
                queued.set(false)
                // Failures are logged by exception type only, and the worker stays available for
                // later refreshes.
                runCatching { refreshNow(appContext, bindRequested.getAndSet(false)) }
                    .onFailure { Log.w("LumiWidget", "Refresh failed: ${it.javaClass.simpleName}") }
            }
        }

        private fun refreshNow(context: Context, bindNew: Boolean) {
            val store = PreviewStore.get(context)
            // Store state is copied under its gate so the rows, count and revision all come from
            // one consistent view. The heavier view building happens after the lock is released.
            val snapshot = synchronized(store.gate) {
                val todos = store.todos.toList()
                // Completion feedback is sorted by id, so map iteration order cannot change the
                // revision for the same content.
                val rows = todos
                    .map { it.json().toString() } +
                    store.completionFeedback.toSortedMap().map { (id, feedback) ->
                        "$id:${feedback.completed}:${feedback.original.json()}"
                    }
                // SHA-256 over length-prefixed rows, so any content or setting change yields a new revision
                val revision = (
                    rows + store.account + (store.value("todo-sort") ?: "") +
                        (store.value("todo-undated-position") ?: "first")
                    ).fold(MessageDigest.getInstance("SHA-256")) { digest, row ->
                    val value = row.toByteArray(Charsets.UTF_8)
                    // The prefix is a four-byte big-endian length. The row "ab" feeds 00 00 00 02
                    // and then its two bytes, so the rows ab,c and a,bc hash differently.
                    digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value.size).array())
                    digest.update(value)
                    digest
                }.digest().joinToString(separator = "") { "%02x".format(it) }
                WidgetSnapshot(store.account, todos.count { it.active && !it.done }, revision)
            }
            val account = snapshot.account
            val manager = AppWidgetManager.getInstance(context)
            val providerClasses = listOf(LumiWidget::class.java, LumiWideWidget::class.java, LumiTallWidget::class.java)
            // Widget ids of all three provider classes are redrawn, whichever provider triggered
            // the refresh.
            val ids = providerClasses.flatMap { manager.getAppWidgetIds(ComponentName(context, it)).toList() }
            val preferences = context.getSharedPreferences("lumi-widget", Context.MODE_PRIVATE)
            for (id in ids) {
                // Only widgets with no stored binding adopt the current account. Existing bindings
                // are kept, so switching accounts does not rebind widgets already placed.
                if (bindNew && !preferences.contains("account:$id")) {
                    preferences.edit().putString("account:$id", account).apply()
                }
                val boundAccount = preferences.getString("account:$id", "guest")
                // A widget counts as signed in only when its binding equals the store's account. A
                // widget with no binding reads guest and is treated as signed out.
                val signedIn = boundAccount == account && boundAccount != "guest"
                val options = manager.getAppWidgetOptions(id)
                // Missing size options fall back to 300 by 180.
                val profile = WidgetLayout.profile(
                    width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300),
                    height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180),
                    fontScale = context.resources.configuration.fontScale,
                    dynamicRows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                )
                val layout = if (profile.compact) R.layout.todo_widget_compact else R.layout.todo_widget
                val views = RemoteViews(context.packageName, layout)
                views.setTextViewText(R.id.widget_count, if (signedIn) snapshot.count.toString() else "")
                views.setTextViewTextSize(R.id.widget_count, TypedValue.COMPLEX_UNIT_SP, profile.countSize)
                // On S and later the list height is set directly. Earlier releases get bottom
                // padding computed from the widget's min height instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val density = context.resources.displayMetrics.density
                    views.setViewLayoutHeight(
                        R.id.widget_list,
                        WidgetLayout.listPixels(profile, density).toFloat(),
                        TypedValue.COMPLEX_UNIT_PX,
                    )
                } else {
                    val density = context.resources.displayMetrics.density
                    views.setViewPadding(
                        R.id.widget_list,
                        0,
                        0,
                        0,
                        WidgetLayout.legacyBottomPixels(
                            profile,
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180),
                            density,
                        ),
                    )
                }
                views.setTextViewText(R.id.widget_title, if (signedIn) "待办" else "启明便签")
                val clear = store.allClear.value
                val done = signedIn && clear != null && clear.owner == account &&
                    clear.until > SystemClock.elapsedRealtime() && snapshot.count == 0
                views.setTextViewText(
                    R.id.widget_empty,
                    when {
                        !signedIn -> "登录启明便签后显示待办"
                        done -> "✓ 都完成了"
                        else -> "没有待办，点击＋新建"
                    },
                )
                views.setTextColor(R.id.widget_empty, if (done) 0xFFFFB400.toInt() else 0xFF858585.toInt())
                // The data URI carries the id, both accounts, the revision and the profile hash.
                // Any change therefore yields an intent that is not filter-equal to the last one,
                // so the launcher binds a fresh adapter instead of reusing its cached one.
                val service = Intent(context, TodoWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .setData(
                        Uri.parse(
                            "lumi://widget/$id/$boundAccount/$account/${snapshot.revision}/${profile.hashCode()}"
                        ),
                    )
                views.setRemoteAdapter(R.id.widget_list, service)
                views.setEmptyView(R.id.widget_list, R.id.widget_empty)
                // Signed-out widgets hide the list and force the empty view visible, because
                // otherwise the empty view appears only for an empty adapter.
                views.setViewVisibility(R.id.widget_list, if (signedIn) View.VISIBLE else View.GONE)
                if (!signedIn) views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
                val actionIntent = Intent(context, WidgetActionReceiver::class.java)
                    .setAction("com.drabevan.notes.WIDGET_ACTION")
                    .setData(Uri.parse("lumi://widget-action/$id"))
                // The request code and data are per widget, so each widget keeps its own
                // PendingIntent. It is mutable so that tapped list rows can fill in their own
                // extras.
                val action = PendingIntent.getBroadcast(
                    context,
                    id,
                    actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                views.setPendingIntentTemplate(R.id.widget_list, action)
                val addIntent = PendingIntent.getActivity(
                    context,
                    id,
                    Intent(context, MainActivity::class.java)
                        .setData(Uri.parse("lumi://new/$id"))
                        .putExtra("new-todo", signedIn)
                        .putExtra("settings", !signedIn)
                        .putExtra("account", account),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(R.id.widget_add, addIntent)
                // The offset request code keeps this separate from the add intent, which uses the
                // bare id.
                val openIntent = PendingIntent.getActivity(
                    context,
                    100_000 + id,
                    Intent(context, MainActivity::class.java)
                        .setData(Uri.parse("lumi://home/$id"))
                        .putExtra("home-todos", true)
                        .putExtra("account", account),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(R.id.widget_root, openIntent)
                views.setOnClickPendingIntent(R.id.widget_title, openIntent)
                views.setOnClickPendingIntent(R.id.widget_count, openIntent)
                views.setOnClickPendingIntent(R.id.widget_empty, openIntent)
                // Views are pushed only if the store's account still equals the snapshot's. A
                // render built before an account switch is dropped, and the next refresh draws the
                // new state.
                if (store.account == account) {
                    manager.updateAppWidget(id, views)
                    manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list)
                }
            }
        }

        /**
         * Unlike the onUpdate path, this overwrites every widget's binding with the current
         * account and then redraws.
         */
        fun bindCurrent(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val preferences = context.getSharedPreferences("lumi-widget", Context.MODE_PRIVATE)
            val account = PreviewStore.get(context).account
            listOf(LumiWidget::class.java, LumiWideWidget::class.java, LumiTallWidget::class.java)
                .flatMap { manager.getAppWidgetIds(ComponentName(context, it)).toList() }
                .forEach { preferences.edit().putString("account:$it", account).apply() }
            refresh(context)
        }

        private data class WidgetSnapshot(val account: String, val count: Int, val revision: String)
    }

    /**
     * New or updated widgets get bound to the current account if they have no binding yet.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        refresh(context, bindNew = true)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        options: Bundle,
    ) {
        refresh(context)
    }

    /**
     * Removes the bindings of deleted widgets so their preference entries do not linger.
     */
    override fun onDeleted(context: Context, ids: IntArray) {
        val preferences = context.getSharedPreferences("lumi-widget", Context.MODE_PRIVATE)
        for (id in ids) preferences.edit().remove("account:$id").apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast stays alive until the finish task runs. That task is queued on the same
        // single thread after any refresh that super.onReceive scheduled, so the process is not
        // released mid-render.
        val pending = goAsync()
        try {
            super.onReceive(context, intent)
        } finally {
            updates.execute { pending.finish() }
        }
    }
}
