package com.drabevan.notes.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo

@Composable
private fun LazyItemScope.HomeTodoRow(
    index: Int,
    items: List<Todo>,
    completionSnapshot: Map<String, PreviewStore.CompletionFeedback>,
    query: String,
    store: PreviewStore,
    onTodo: (Todo) -> Unit,
    todoQueryState: MutableState<String>,
    todoSnapshot: List<Todo>,
    todoEditState: MutableState<Boolean>,
    selectedTodosState: MutableState<Set<String>>,
    manualPreviewState: MutableState<List<String>?>,
    manualMovedIdState: MutableState<String?>
) {
    // Precondition: index must lie in 0 until items.size, or this lookup throws.
    val todo = items[index]
    // animateItem lets the lazy list animate this row when its position changes.
    Box(modifier = Modifier.animateItem()) {
        // Pending completion feedback overrides the stored completed flag
        val feedback = completionSnapshot[todo.id]
        val ui = if (feedback == null) {
            todo
        } else {
            todo.copy(done = feedback.completed)
        }
        val editMode = todoEditState.value
        val selected = selectedTodosState.value.contains(todo.id)
        // Reordering is allowed only while no search query is typed; any text in query sets
        // canMove to false.
        val reorderEnabled = query.isEmpty()
        val onToggleDone = remember(todo, store) { HomeTodoClick(todo, store, todoEditState, selectedTodosState) }
        val onSelect = remember(todo) { HomeTodoLongClick(todo, todoEditState, selectedTodosState) }
        val onOpen = remember(todo, onTodo) { HomeTodoTap(todo, onTodo, todoEditState, selectedTodosState) }
        val onMove = remember(todoQueryState, todoSnapshot, todo) {
            HomeTodoMove(todo, todoSnapshot, todoQueryState, manualPreviewState, manualMovedIdState)
        }
        val onManualDrop = remember(store) { HomeTodoCommit(manualPreviewState, manualMovedIdState, store) }
        // With no keys, one reset handler lasts for the row's whole time in composition.
        val onManualCancel = remember { HomeTodoReset(manualPreviewState) }
        TodoBatchRow(
            todo = ui,
            editing = editMode,
            selected = selected,
            canMove = reorderEnabled,
            index = index,
            onOpen = onOpen,
            onEnterEditMode = onSelect,
            onToggle = onToggleDone,
            onMove = onMove,
            onCommitMove = onManualDrop,
            onResetPreview = onManualCancel,
            highlighted = false,
        )
    }
}
