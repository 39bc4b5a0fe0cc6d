package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Todo

class TodoOpenAction(
    private val todo: Todo,
    private val onTodo: (Todo) -> Unit,
    private val todoEdit: MutableState<Boolean>,
    private val selectedTodos: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (todoEdit.value) homeSelectTodo(selectedTodos, todo.id)
        else onTodo(todo)
    }
}
