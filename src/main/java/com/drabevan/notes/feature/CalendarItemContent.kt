package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.CoroutineScope

internal fun CalendarItemContent(
    items: List<com.drabevan.notes.core.Todo>,
    store: PreviewStore,
    scope: CoroutineScope,
    motionDelay: Long,
    onTodo: (com.drabevan.notes.core.Todo) -> Unit,
    motion: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val todo = items[index]
    val completionFeedback = store.completionFeedback[todo.id]
    val displayedTodo = completionFeedback?.let { todo.copy(done = it.completed) } ?: todo
    TodoCard(
        todo = displayedTodo,
        onToggle = remember(store, todo) { { store.requestTodoCompletion(todo.id, !todo.done) } },
        onClick = remember(scope, motionDelay, onTodo, todo) {
            { calendarFinish(scope, motionDelay, motion) { onTodo(todo) } }
        },
    )
}
