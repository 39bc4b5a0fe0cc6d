/*
 * Bundles the shared preview order, moved id and preview store into a no-argument callable that
 * passes all three to homeCommitOrder.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore

class CommitOrderAction(
    private val manualPreview: MutableState<List<String>?>,
    private val manualMovedId: MutableState<String?>,
    private val store: PreviewStore,
) : () -> Unit {
    override fun invoke() {
        homeCommitOrder(manualPreview, manualMovedId, store)
    }
}
