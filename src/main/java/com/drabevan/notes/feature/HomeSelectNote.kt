/*
 * Makes a handler that adds the note's id to the selection. Adding it twice leaves the set
 * unchanged.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

fun HomeSelectNote(
    note: com.drabevan.notes.core.Note,
    selectedNotes: MutableState<Set<String>>,
): () -> Unit = { selectedNotes.value = selectedNotes.value + note.id }
