/*
 * Calls setTodoUndatedPosition with the key on the IO dispatcher, suspending the caller until it
 * returns.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TodoPositionUpdate(private val store: PreviewStore, private val key: String) {
    suspend fun run() = withContext(Dispatchers.IO) { store.setTodoUndatedPosition(key) }
}
