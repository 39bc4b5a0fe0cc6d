/*
 * Stores two string settings, then rebuilds reminders from the store with a true flag.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Reminders

suspend fun applySimpleSettings(store: PreviewStore) {
    store.value("pause-reminders", "false")
    store.value("p4-simple-settings", "true")
    Reminders.rebuild(store.context, store, true)
}
