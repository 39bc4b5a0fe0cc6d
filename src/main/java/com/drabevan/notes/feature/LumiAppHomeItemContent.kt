package com.drabevan.notes.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo

class LumiAppHomeItemContent(
    private val items: List<Todo>,
    private val completionSnapshot: Map<String, PreviewStore.CompletionFeedback>,
    private val query: String,
    private val store: PreviewStore,
    private val onTodo: (Todo) -> Unit,
    private val todoQuery: MutableState<String>,
    private val todoSnapshot: List<Todo>,
    private val todoEdit: MutableState<Boolean>,
    private val selectedTodos: MutableState<Set<String>>,
    private val manualPreview: MutableState<List<String>?>,
    private val manualMovedId: MutableState<String?>,
    private val highlight: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws, so the list's item count has to
        // come from this same list.
        val todo = items[index]
        // Pending completion feedback overrides the stored completion state.
        val animatingCompletion = completionSnapshot[todo.id]
        val displayTodo = animatingCompletion?.let { todo.copy(done = it.completed) } ?: todo
        // Reading these values during composition makes the row recompose when edit mode or the
        // selection changes.
        val todoEditing = todoEdit.value
        val selectedIds = selectedTodos.value
        val canMoveTodo = query.isEmpty()
        // Each remember is rebuilt only when its listed keys change; the state holders it captures
        // are not keys.
        val openTodo = remember(todo, onTodo) { TodoOpenAction(todo, onTodo, todoEdit, selectedTodos) }
        val enterEditMode = remember(todo) { TodoSelectAction(todo, todoEdit, selectedTodos) }
        val toggleCompletion = remember(todo, store) { TodoTapAction(todo, store, todoEdit, selectedTodos) }
        val moveTodo = remember(todoQuery, todoSnapshot, todo) { TodoMoveAction(todo, todoSnapshot, todoQuery, manualPreview, manualMovedId) }
        val commitTodoMove = remember(store) { CommitOrderAction(manualPreview, manualMovedId, store) }
        // With no keys, this action is created once and kept for as long as the item stays
        // composed.
        val resetTodoMovePreview = remember { ManualPreviewClearAction(manualPreview) }
        Box(
            modifier = with(scope) { Modifier.animateItem() },
            contentAlignment = Alignment.TopStart,
        ) {
            TodoBatchRow(
                todo = displayTodo,
                editing = todoEditing,
                selected = todo.id in selectedIds,
                canMove = canMoveTodo,
                index = index,
                onOpen = openTodo,
                onEnterEditMode = enterEditMode,
                onToggle = toggleCompletion,
                onMove = moveTodo,
                onCommitMove = commitTodoMove,
                onResetPreview = resetTodoMovePreview,
                highlighted = highlight.value == todo.id,
            )
        }
    }
}
