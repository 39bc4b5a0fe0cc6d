/*
 * Suspends while animating the list so that item index value reaches the top.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollTimeWheelToItem(state: LazyListState, value: Int) {
    state.animateScrollToItem(value)
}
