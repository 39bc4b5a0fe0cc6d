package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

internal fun HomeTodoMove(
    todo: com.drabevan.notes.core.Todo,
    todoSnapshot: List<com.drabevan.notes.core.Todo>,
    todoQuery: MutableState<String>,
    manualPreview: MutableState<List<String>?>,
    manualMovedId: MutableState<String?>,
): (targetIndex: Int) -> Unit = { targetIndex ->
    homeMoveTodo(todoSnapshot, todoQuery, manualPreview, manualMovedId, todo.id, targetIndex)
}
