package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

internal fun HomeTodoTap(
    todo: com.drabevan.notes.core.Todo,
    onTodo: (com.drabevan.notes.core.Todo) -> Unit,
    todoEdit: MutableState<Boolean>,
    selectedTodos: MutableState<Set<String>>,
): () -> Unit = {
    if (todoEdit.value) {
        homeSelectTodo(selectedTodos, todo.id)
    } else {
        onTodo(todo)
    }
}
