package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore

internal fun HomeTodoClick(
    todo: com.drabevan.notes.core.Todo,
    store: PreviewStore,
    todoEdit: MutableState<Boolean>,
    selectedTodos: MutableState<Set<String>>,
): () -> Unit = {
    // In edit mode a click selects; otherwise it requests the opposite done state.
    if (todoEdit.value) {
        homeSelectTodo(selectedTodos, todo.id)
    } else {
        store.requestTodoCompletion(todo.id, !todo.done)
    }
}
