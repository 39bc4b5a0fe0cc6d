/*
 * Selects a note only while the trash flag is false.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Note

// 不在回收站视图时才选中笔记
internal fun selectNoteUnlessTrashed(note: Note, trash: MutableState<Boolean>, selected: MutableState<Note?>) {
    // While trash is true, selected keeps its previous value.
    if (!trash.value) {
        selected.value = note
    }
}
