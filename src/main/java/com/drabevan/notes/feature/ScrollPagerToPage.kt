/*
 * Animates the pager to the given page and suspends until the scroll finishes.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page)
}
