/*
 * Hands a note to the vault's trash operation.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

// 移入隐私空间回收站
internal fun trashNote(vault: PrivateVault, note: Note) {
    vault.trash(note)
}
