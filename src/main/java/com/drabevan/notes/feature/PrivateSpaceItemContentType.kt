/*
 * Turns a per-note content-type function into the index-based form that lazy lists take.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.Note

internal class PrivateSpaceItemContentType(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
