package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

internal fun HomeTodoLongClick(
    todo: com.drabevan.notes.core.Todo,
    todoEdit: MutableState<Boolean>,
    selectedTodos: MutableState<Set<String>>,
): () -> Unit = {
    todoEdit.value = true
    homeSelectTodo(selectedTodos, todo.id)
}
