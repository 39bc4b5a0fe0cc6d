package com.drabevan.notes.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drabevan.notes.MainActivity

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.drabevan.notes.COMPLETE") {
            // The work runs off the main thread, so the broadcast stays pending until finish.
            val result = goAsync()
            Thread {
                try {
                    val store = PreviewStore.get(context)
                    synchronized(store.gate) {
                        if (store.account == intent.getStringExtra("account")) {
                            intent.getStringExtra("id")?.let {
                                store.requestTodoCompletion(it, true)
                            }
                        }
                    }
                } finally { result.finish() }
            }.start()
            return
        }
        if (intent.action != "com.drabevan.notes.WIDGET_ACTION") return
        val result = goAsync()
        Thread {
            try {
                val store = PreviewStore.get(context)
                val account = intent.getStringExtra("account")
                // Compared under the lock so the account cannot switch between the check and the
                // request.
                synchronized(store.gate) { if (account == store.account && account != "guest") {
                    if (intent.getBooleanExtra("complete", false)) {
                        intent.getStringExtra("id")?.let { store.requestTodoCompletion(it, true, account) }
                    } else context.startActivity(Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("todo", intent.getStringExtra("id")).putExtra("account", account))
                } }
            } finally { result.finish() }
        }.start()
    }
}
