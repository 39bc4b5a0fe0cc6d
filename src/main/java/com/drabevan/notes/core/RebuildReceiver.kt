/*
 * On a received broadcast, rebuilds reminders, refreshes the widget and schedules sync on a
 * background thread.
 */
package com.drabevan.notes.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RebuildReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // `goAsync` keeps the broadcast alive until `finish`, which runs in `finally` even if a step
    // throws.
    val pending = goAsync()
    Thread { try {
      val store = PreviewStore.get(context)
      Reminders.rebuild(context, store, true)
      LumiWidget.refresh(context)
      SyncEngine.schedule(context)
    } finally { pending.finish() } }.start()
  }
}
