/*
 * Turns a per-note key function into an index-based key lookup over items.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.Note

internal class PrivateSpaceItemKey(
    private val key: (Note) -> Any,
    private val items: List<Note>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
