package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Todo

class TodoSelectAction(
    private val todo: Todo,
    private val todoEdit: MutableState<Boolean>,
    private val selectedTodos: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Edit mode switches on before selecting, so later taps toggle selection.
        todoEdit.value = true
        homeSelectTodo(selectedTodos, todo.id)
    }
}
