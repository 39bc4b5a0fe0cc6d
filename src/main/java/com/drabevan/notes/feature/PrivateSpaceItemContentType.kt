package com.drabevan.notes.feature

import com.drabevan.notes.core.Note

private class PrivateSpaceItemContentType(
    private val contentType: (Note) -> Any?,
    private val items: MutableList<Note>
) : (Int) -> Any? {
    /**
     * The list is read at call time; an index past its end throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
