/*
 * Renders the note card for one staggered grid slot: it looks up the note by index, checks its id
 * against the shared selection set, and passes it select and click handlers built from that same
 * state.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabevan.notes.core.Note

class HomeItemContent(
    private val items: List<Note>,
    private val onNote: (Note) -> Unit,
    private val selectedNotes: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val note = items.get(index)
        val noteSelected = selectedNoteIds(selectedNotes).contains(note.id)
        // remember keeps each handler across recompositions, rebuilding it only when the note
        // changes, or, for the click handler, when onNote changes.
        NoteCard(note, noteSelected, remember(note) { HomeSelectNote(note, selectedNotes) }, remember(note, onNote) { HomeNoteClick(note, onNote, selectedNotes) })
    }
}
