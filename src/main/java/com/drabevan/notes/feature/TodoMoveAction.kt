package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Todo

class TodoMoveAction(
    private val todo: Todo,
    private val todoSnapshot: List<Todo>,
    private val todoQuery: MutableState<String>,
    private val manualPreview: MutableState<List<String>?>,
    private val manualMovedId: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(target: Int) {
        homeMoveTodo(todoSnapshot, todoQuery, manualPreview, manualMovedId, todo.id, target)
    }
}
