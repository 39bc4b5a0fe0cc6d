package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

// Clears the lock hook and ends the vault edit session for the note.
class VaultDisposeEffect(
    private val privateVault: PrivateVault?,
    private val initial: Note,
) : DisposableEffectResult {
    override fun dispose() {
        // With no vault both steps are skipped; the lock hook is cleared before the edit session
        // ends.
        privateVault?.beforeLock = null
        privateVault?.endEdit(initial.id)
    }
}
