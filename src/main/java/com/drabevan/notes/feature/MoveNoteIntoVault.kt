/*
 * Moves an optional note into the private vault, then syncs the vault.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

// 把笔记移进隐私空间后同步
internal suspend fun moveNoteIntoVault(moving: Note?, vault: PrivateVault) {
    if (moving != null) {
        vault.moveIn(moving)
    }
    // This runs even when moving is null, so every call syncs.
    vault.sync()
}
