/*
 * Orders notes newest first by comparing their updated strings in reverse.
 */
package com.drabevan.notes.core

internal object UpdatedDescendingComparator : Comparator<Note> {
    override fun compare(first: Note, second: Note): Int {
        return compareValues(second.updated, first.updated)
    }
}
