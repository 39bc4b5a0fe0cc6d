package com.drabevan.notes.core

import java.util.concurrent.CancellationException

internal fun PreviewStore.completeTodoForOwner(owner: String, id: String, completed: Boolean) {
    synchronized(gate) {
        // The owner check runs under gate, so the account cannot change before completeTodo.
        if (account != owner) throw CancellationException("Account changed")
        completeTodo(id, completed)
    }
}
