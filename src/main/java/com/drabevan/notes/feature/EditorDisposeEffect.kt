/*
 * Bundles the editor, store, account, initial note, optional vault and six Compose state holders
 * so that disposal can run one save through saveEditorNote and then destroy the editor.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault

// Saves the note one last time and releases the editor when the effect leaves composition.
class EditorDisposeEffect(
    private val editor: OfflineEditor,
    private val store: PreviewStore,
    private val editingAccount: String,
    private val initial: Note,
    private val privateVault: PrivateVault?,
    private val removedState: MutableState<Boolean>,
    private val titleState: MutableState<String>,
    private val folderState: MutableState<String>,
    private val skinIdState: MutableState<String>,
    private val savedSignatureState: MutableState<String>,
    private val statusState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The states are passed as MutableState holders, not values, so saveEditorNote sees their
        // contents at dispose time rather than at construction.
        saveEditorNote(
            store,
            editingAccount,
            editor,
            initial,
            privateVault,
            removedState,
            titleState,
            folderState,
            skinIdState,
            savedSignatureState,
            statusState,
        )
        // This must come after the save, because destroying first would hand saveEditorNote an
        // editor that has already been destroyed.
        editor.destroy()
    }
}
