package com.drabevan.notes.feature

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

// Post-save feedback: clear the todo query, close the keyboard, wait for the
// IME and one frame, then scroll to the saved todo and highlight it.
suspend fun homeTodoFeedback(
    feedbackFocus: FocusManager,
    feedbackKeyboard: SoftwareKeyboardController?,
    store: PreviewStore,
    owner: String,
    todosState: LazyListState,
    id: String,
    todoQuery: MutableState<String>,
    feedbackIme: WindowInsets,
    feedbackDensity: Density,
    highlight: MutableState<String?>,
) {
    setTodoQuery(todoQuery, "")
    feedbackFocus.clearFocus()
    feedbackKeyboard?.hide()
    // Wait at most a second for the keyboard to close, then let one frame pass.
    withTimeoutOrNull(1_000) { waitForIme(feedbackIme, feedbackDensity) }
    // Suspends until the next frame.
    withFrameNanos { }
    // toList() takes a snapshot, so the index and the wait use the same list even if the
    // store changes while this suspends.
    val openBefore = store.todos.toList().filterNot { it.done }
    val idx = openBefore.indexOfFirst { it.id == id }
    if (idx < 0) return   // todo is no longer open — nothing to show
    // The wait for the rows is capped at two seconds; on timeout the scroll still goes ahead.
    withTimeoutOrNull(2_000) { waitForTodoItems(todosState, openBefore) }
    // The account may have changed during the waits; if it is no longer the owner, nothing is
    // scrolled or highlighted.
    if (store.account != owner) return
    val target = idx + 1   // list index is one past the todo's position among open todos
    // Long jumps snap; short ones animate.
    if (abs(target - todosState.firstVisibleItemIndex) > 10) todosState.scrollToItem(target)
    else todosState.animateScrollToItem(target)
    setHighlight(highlight, id)
}
