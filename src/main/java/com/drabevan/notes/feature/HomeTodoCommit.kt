/*
 * Wraps homeCommitOrder in a no-argument callback, passing it the manual preview order, the moved
 * id and the store.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore

internal fun HomeTodoCommit(
    manualPreview: MutableState<List<String>?>,
    manualMovedId: MutableState<String?>,
    store: PreviewStore,
): () -> Unit = { homeCommitOrder(manualPreview, manualMovedId, store) }
