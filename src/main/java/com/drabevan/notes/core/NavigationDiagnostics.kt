/*
 * Optional logcat tracing of settings navigation. state and composed record whether settings is
 * visible and composed, and focus logs each focus change together with those two flags, stamped
 * with uptime. The flags are always recorded, but lines are written only while enabled is true.
 */
package com.drabevan.notes.core

import android.os.SystemClock
import android.util.Log

object NavigationDiagnostics {
    /**
     * Volatile, so a toggle made on one thread is seen on another without locking.
     */
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var settingsVisible = false
        private set

    @Volatile
    var composedSettings = false
        private set

    fun state(value: Boolean) {
        settingsVisible = value
        if (enabled) {
            Log.i(
                "LumiNavigation",
                "stage=state settings=$value uptime=${SystemClock.uptimeMillis()}",
            )
        }
    }

    fun composed(value: Boolean) {
        composedSettings = value
        if (enabled) {
            Log.i(
                "LumiNavigation",
                "stage=composition settings=$value uptime=${SystemClock.uptimeMillis()}",
            )
        }
    }

    fun focus(value: Boolean) {
        if (enabled) {
            Log.i(
                "LumiNavigation",
                "stage=focus focused=$value settings=$settingsVisible composed=$composedSettings " +
                    "uptime=${SystemClock.uptimeMillis()}",
            )
        }
    }
}
