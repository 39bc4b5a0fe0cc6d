package com.drabevan.notes.feature

import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

// 从回收站恢复笔记
internal fun saveNoteCopy(vault: PrivateVault, note: Note) {
    // Clearing trashAt restores the note; other fields carry over through copy.
    vault.save(note.copy(trashAt = null))
}
