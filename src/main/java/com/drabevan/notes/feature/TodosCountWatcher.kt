package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.drabevan.notes.core.Todo
import kotlinx.coroutines.flow.first

/**
 * Even with pending empty, watch waits until at least one item is laid out.
 */
class TodosCountWatcher(
    private val todosState: LazyListState,
    private val pending: List<Todo>,
) {
    // Suspends until the list lays out at least one item more than the pending todos.
    suspend fun watch(): Int =
        snapshotFlow { todosState.layoutInfo.totalItemsCount }.first { it >= pending.size + 1 }
}
