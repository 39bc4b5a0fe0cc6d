package com.drabevan.notes.feature

import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.SyncEngine

/** The shared sync body: when [includeGuest] is set, the guest rows are
 *  imported into [store] first, then the sync engine runs on it. */
fun syncWithStore(includeGuest: Boolean, store: PreviewStore) {
    if (includeGuest) store.importGuest()
    // Runs after import so the engine sees the guest rows.
    SyncEngine.run(store)
}
