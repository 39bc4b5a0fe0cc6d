/*
 * Stores the note in shared state to mark it awaiting confirmation of a permanent erase.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Note

// 标记待确认永久删除的笔记
internal fun askToEraseNote(note: Note, askErase: MutableState<Note?>) {
    askErase.value = note
}
