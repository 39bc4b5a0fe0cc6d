/*
 * Runs setTodoSort with the key on the IO dispatcher, returning its result to the caller.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TodoSortUpdate(private val store: PreviewStore, private val key: String) {
    suspend fun run() = withContext(Dispatchers.IO) { store.setTodoSort(key) }
}
