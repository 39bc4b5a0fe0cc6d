package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo

class TodoTapAction(
    private val todo: Todo,
    private val store: PreviewStore,
    private val todoEdit: MutableState<Boolean>,
    private val selectedTodos: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (todoEdit.value) homeSelectTodo(selectedTodos, todo.id)
        else store.requestTodoCompletion(todo.id, !todo.done)
    }
}
