package com.drabevan.notes.feature

import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault
import java.time.LocalDateTime

// 切换私密笔记置顶
internal fun toggleNotePinned(vault: PrivateVault, note: Note) {
    // Saves a copy with pinned flipped, so true becomes false, stamped as just updated.
    vault.save(note.copy(pinned = !note.pinned, updated = LocalDateTime.now().toString()))
}
