/*
 * Looks up the item at an index and casts span's result to StaggeredGridItemSpan, so any other
 * result type throws ClassCastException.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class HomeItemSpan(
    private val span: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items.get(index)) as StaggeredGridItemSpan
    }
}
