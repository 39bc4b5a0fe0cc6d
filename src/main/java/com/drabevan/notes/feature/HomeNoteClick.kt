/*
 * Makes a note's click handler. While any note is selected, a click toggles this note in the
 * selection. Otherwise a trashed note starts a new selection, and any other note opens.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

fun HomeNoteClick(
    note: com.drabevan.notes.core.Note,
    onNote: (com.drabevan.notes.core.Note) -> Unit,
    selectedNotes: MutableState<Set<String>>,
): () -> Unit = {
    if (selectedNotes.value.isNotEmpty()) {
        selectedNotes.value =
            if (selectedNotes.value.contains(note.id)) selectedNotes.value - note.id
            else selectedNotes.value + note.id
    } else if (note.trashAt != null) {
        // A trashed note is never opened by a click. Tapping one selects only that note.
        selectedNotes.value = setOf(note.id)
    } else {
        onNote(note)
    }
}
