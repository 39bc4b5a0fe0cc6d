package com.drabevan.notes.core

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.drabevan.notes.R
import org.json.JSONObject

class TodoWidgetService : RemoteViewsService() {
    /**
     * A missing widget id becomes -1, whose preference key is normally absent, so the factory
     * resolves to "guest" and shows nothing.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

    /**
     * Holds a snapshot of tasks that onDataSetChanged replaces wholesale; the view methods only
     * read it.
     */
    class Factory(val context: Context, val id: Int) : RemoteViewsFactory {
        var tasks: List<Todo> = emptyList()
        var account = "guest"
        // Loads once at creation so the first getCount has data before the host asks for a
        // refresh.
        override fun onCreate() { onDataSetChanged() }
        override fun onDataSetChanged() {
            val store = PreviewStore.get(context)
            account = context.getSharedPreferences("lumi-widget", Context.MODE_PRIVATE)
                .getString("account:$id", "guest") ?: "guest"
            // The same lock is held by WidgetActionReceiver while it requests completion, so
            // feedback and stored records are read in a consistent state.
            synchronized(store.gate) {
                // toMap copies the feedback, so this pass does not see entries changed after the
                // lock is released.
                val pending = store.completionFeedback.toMap()
                // A guest binding, or a binding that differs from the store's current account,
                // yields an empty list without touching the database.
                tasks = if (store.account != account || account == "guest") emptyList() else store.disk {
                    store.database.dao().all().filter { it.kind == "todo" }
                        .map { todoFrom(JSONObject(it.payload)) }.map { pending[it.id]?.original ?: it }
                        .filter { it.active && !it.done }
                        .let { todos ->
                            TodoOrdering.sorted(
                                todos,
                                store.database.dao().value("todo-sort")?.value ?: "due",
                                store.database.dao().value("todo-undated-position")?.value ?: "first"
                            )
                        }
                        .map { todo -> pending[todo.id]?.let { todo.copy(done = it.completed) } ?: todo }
                }
            }
        }
        override fun onDestroy() { tasks = emptyList() }
        // Recomputed on every call because the store account or this widget's binding can change
        // between refreshes.
        private fun stillBound() = PreviewStore.get(context).account == account &&
            account != "guest" && context.getSharedPreferences("lumi-widget", Context.MODE_PRIVATE)
                .getString("account:$id", "guest") == account
        override fun getCount() = if (stillBound()) tasks.size else 0
        // One view type for each row layout: stacked, compact and regular.
        override fun getViewTypeCount() = 3
        // Hidden placeholder row returned when the widget is unbound or the position is past the
        // snapshot.
        private fun emptyRow(): RemoteViews {
            val row = RemoteViews(context.packageName, R.layout.todo_widget_row_compact)
            row.setViewVisibility(R.id.widget_row, android.view.View.GONE); return row
        }
        override fun getViewAt(position: Int): RemoteViews {
            if (!stillBound()) return emptyRow()
            val todo = tasks.getOrNull(position) ?: return emptyRow()
            // Missing size options fall back to 300 by 180, and the platform check tells the
            // profile whether exact row heights can be set.
            val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(id)
            val profile = WidgetLayout.profile(
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180),
                context.resources.configuration.fontScale,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            )
            // Stacked wins first; otherwise a row height of, say, 30 picks the compact layout and
            // 36 or more the regular one.
            val layout = when {
                profile.stacked -> R.layout.todo_widget_row_stacked
                profile.rowHeight < 36 -> R.layout.todo_widget_row_compact
                else -> R.layout.todo_widget_row
            }
            val row = RemoteViews(context.packageName, layout)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) row.setViewLayoutHeight(
                R.id.widget_row, WidgetLayout.rowPixels(profile, context.resources.displayMetrics.density).toFloat(), TypedValue.COMPLEX_UNIT_PX
            )
            row.setTextViewText(R.id.widget_text, todo.text)
            row.setTextViewTextSize(R.id.widget_text, TypedValue.COMPLEX_UNIT_SP, profile.textSize)
            row.setTextViewTextSize(R.id.widget_date, TypedValue.COMPLEX_UNIT_SP, profile.dateSize)
            row.setImageViewResource(R.id.widget_done, if (todo.done) R.drawable.widget_checked else R.drawable.widget_unchecked)
            row.setTextColor(R.id.widget_text, if (todo.done) 0xffa8a8a8.toInt() else 0xff171717.toInt())
            row.setInt(R.id.widget_text, "setPaintFlags", Paint.ANTI_ALIAS_FLAG or if (todo.done) Paint.STRIKE_THRU_TEXT_FLAG else 0)
            val date = WidgetLayout.date(todo.due, todo.zone)
            row.setTextViewText(R.id.widget_date, WidgetLayout.dateText(date, profile.fullDate))
            row.setTextColor(R.id.widget_date, WidgetLayout.dateColor(date, done = todo.done))
            row.setViewVisibility(R.id.widget_date, if (date == null) android.view.View.GONE else android.view.View.VISIBLE)
            // Fill-in extras merge into the widget's click template; the checkbox sends
            // complete=true, the row body sends false, which the receiver treats as opening the
            // app.
            row.setOnClickFillInIntent(R.id.widget_done, Intent().putExtra("id", todo.id).putExtra("account", account).putExtra("complete", true))
            row.setOnClickFillInIntent(R.id.widget_body, Intent().putExtra("id", todo.id).putExtra("account", account).putExtra("complete", false))
            return row
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun hasStableIds() = true
        // Out-of-range positions get id 0.
        override fun getItemId(position: Int) = tasks.getOrNull(position)?.id?.hashCode()?.toLong() ?: 0L
    }
}
