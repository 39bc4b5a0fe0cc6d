package com.drabevan.notes.feature

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteSkin
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import com.drabevan.notes.core.json
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun readTitle(state: MutableState<String>): String = state.value

private fun readFolder(state: MutableState<String>): String = state.value

private fun readSkin(state: MutableState<String>): String = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readDraft(state: MutableState<String>): String = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBody(state: MutableState<String>): String = state.value

private fun readStatus(state: MutableState<String>): String = state.value

private fun isClosing(state: MutableState<Boolean>): Boolean = state.value

private fun setClosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSaveBlocked(state: MutableState<Boolean>): Boolean = state.value

private fun setSaveBlocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHidden(state: MutableState<Boolean>): Boolean = state.value

private fun setHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearch(state: MutableState<String>): String = state.value

private fun isReady(state: MutableState<Boolean>): Boolean = state.value

private fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

private fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPaused(state: MutableState<Boolean>): Boolean = state.value

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSavedSignature(state: MutableState<String>): String = state.value

private fun readFile(state: MutableState<File?>): File? = state.value

internal fun saveEditorNote(
    store: PreviewStore,
    account: String,
    editor: OfflineEditor,
    fallbackNote: Note,
    vaultAtStart: PrivateVault?,
    saveBlockedState: MutableState<Boolean>,
    draftState: MutableState<String>,
    folderState: MutableState<String>,
    skinState: MutableState<String>,
    lastSavedState: MutableState<String>,
    statusState: MutableState<String>
) {
    // Skip when saving is blocked or the store has switched to another account since this editor
    // opened.
    if (isSaveBlocked(saveBlockedState) || store.account != account) return
    // A null editor state means there is nothing to save yet.
    val payload = editor.state ?: return
    val draft = readTitle(draftState)
    val folder = readFolder(folderState)
    val skin = readSkin(skinState)
    // An unchanged body with title, folder and skin still equal to the opened note needs no write.
    if (!payload.optBoolean("changed") &&
        draft == fallbackNote.title &&
        folder == fallbackNote.folder &&
        skin == fallbackNote.skin
    ) return
    // Only doc and media are kept from the payload, under schemaVersion 3. The html and text go
    // elsewhere or are only checked.
    val media = JSONObject()
        .put("schemaVersion", 3)
        .put("doc", payload.getJSONObject("doc"))
        .put("media", payload.getJSONArray("media"))
    // The NUL separator keeps fields from running together, so "ab"+"c" and "a"+"bc" give
    // different signatures.
    val signature = listOf(draft, folder, skin, media)
        .joinToString("\u0000") { it.toString() }
    // Nothing changed since the last successful save.
    if (signature == readSavedSignature(lastSavedState)) return
    // An empty note that was never stored is not written.
    if (draft.isBlank() &&
        payload.optString("text").isBlank() &&
        payload.getJSONArray("media").length() == 0 &&
        (vaultAtStart?.notes ?: store.notes).none { it.id == fallbackNote.id }
    ) return
    runCatching {
        val saved = fallbackNote.copy(
            title = draft,
            html = payload.optString("html"),
            folder = folder,
            json = media.toString(),
            updated = LocalDateTime.now().toString(),
            skin = skin
        )
        // The limit is 1 shl 20 = 1,048,576 bytes of the serialized note as UTF-8. A larger note
        // makes require throw, and runCatching turns that into the failure status.
        require(json(saved).toString().toByteArray().size <= 1 shl 20) { "笔记超过1MiB，请拆分" }
        // A note opened from a vault is written back to that vault, never to the plain store.
        if (vaultAtStart != null) vaultAtStart.save(saved) else store.saveNote(saved)
        // The signature is stored only after the write succeeds, so a failed save is tried again
        // on the next call.
        writeSavedSignature(lastSavedState, signature)
        writeStatus(statusState, "已保存到本机")
    }.onFailure { writeStatus(statusState, "保存失败，请勿退出") }
}

private fun onEditorChanged(
    vaultAtStart: PrivateVault?,
    counter: MutableIntState,
    statusState: MutableState<String>,
    store: PreviewStore,
    account: String,
    editor: OfflineEditor,
    fallbackNote: Note,
    saveBlockedState: MutableState<Boolean>,
    draftState: MutableState<String>,
    folderState: MutableState<String>,
    skinState: MutableState<String>,
    lastSavedState: MutableState<String>,
    payload: JSONObject
) {
    // The counter rises on every editor event, changed or not.
    writeCounter(counter, readCounter(counter) + 1)
    if (payload.optBoolean("changed")) writeStatus(statusState, "保存中…")
    // Only a note in an unlocked vault is saved on each change event.
    if (vaultAtStart != null && payload.optBoolean("changed") && vaultAtStart.unlocked) {
        saveEditorNote(
            store,
            account,
            editor,
            fallbackNote,
            vaultAtStart,
            saveBlockedState,
            draftState,
            folderState,
            skinState,
            lastSavedState,
            statusState
        )
    }
}

private fun applyTheme(editor: OfflineEditor, skin: NoteSkin) {
    editor.theme(skin.json())
}

private fun closeEditor(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    editor: OfflineEditor,
    closingState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    store: PreviewStore,
    account: String,
    fallbackNote: Note,
    vaultAtStart: PrivateVault?,
    saveBlockedState: MutableState<Boolean>,
    draftState: MutableState<String>,
    folderState: MutableState<String>,
    skinState: MutableState<String>,
    lastSavedState: MutableState<String>,
    statusState: MutableState<String>
) {
    // Guards against a second close request while the flush is still pending.
    if (isClosing(closingState)) return
    setClosing(closingState, true)
    // Focus and keyboard are dropped before the flush so no further input lands after the content
    // is captured.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    editor.hideKeyboard()
    // The flush runs first so the latest editor content is in editor.state when the save reads it.
    editor.flush {
        saveEditorNote(
            store,
            account,
            editor,
            fallbackNote,
            vaultAtStart,
            saveBlockedState,
            draftState,
            folderState,
            skinState,
            lastSavedState,
            statusState
        )
        // Closing depends on the exact failure text set by saveEditorNote. On failure the editor
        // stays open and closing is re-armed so the user can retry.
        if (readStatus(statusState) == "保存失败，请勿退出") setClosing(closingState, false) else onDismiss()
    }
}

private fun openEditor(
    keyboardController: SoftwareKeyboardController?,
    editor: OfflineEditor,
    panelState: MutableState<String>,
    mode: String
) {
    keyboardController?.hide()
    editor.hideKeyboard()
    writePanel(panelState, mode)
}

private fun saveAndHide(
    editor: OfflineEditor,
    store: PreviewStore,
    account: String,
    fallbackNote: Note,
    vaultAtStart: PrivateVault?,
    saveBlockedState: MutableState<Boolean>,
    draftState: MutableState<String>,
    folderState: MutableState<String>,
    skinState: MutableState<String>,
    lastSavedState: MutableState<String>,
    statusState: MutableState<String>
) {
    // This saves whatever editor.state already holds, with no flush first.
    saveEditorNote(
        store,
        account,
        editor,
        fallbackNote,
        vaultAtStart,
        saveBlockedState,
        draftState,
        folderState,
        skinState,
        lastSavedState,
        statusState
    )
    editor.hideKeyboard()
}

private fun flushAndSave(
    editor: OfflineEditor,
    store: PreviewStore,
    account: String,
    fallbackNote: Note,
    vaultAtStart: PrivateVault?,
    saveBlockedState: MutableState<Boolean>,
    draftState: MutableState<String>,
    folderState: MutableState<String>,
    skinState: MutableState<String>,
    lastSavedState: MutableState<String>,
    statusState: MutableState<String>
) {
    editor.flush {
        saveEditorNote(
            store,
            account,
            editor,
            fallbackNote,
            vaultAtStart,
            saveBlockedState,
            draftState,
            folderState,
            skinState,
            lastSavedState,
            statusState
        )
    }
}

private fun DisposableEffectScope.observePauseEffect(
    lifecycleOwner: LifecycleOwner,
    onPauseState: State<() -> Unit>
): DisposableEffectResult {
    // The callback is read from state at event time, so the latest onPause runs even after
    // recomposition.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) readOnPause(onPauseState)()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops pause callbacks after the editor leaves composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun addImageUri(
    scope: CoroutineScope,
    store: PreviewStore,
    account: String,
    context: Context,
    editor: OfflineEditor,
    panelState: MutableState<String>,
    uri: Uri
) {
    scope.launch {
        // Checked before and after the import because the account may change while the IO work
        // runs.
        if (store.account != account) return@launch
        runCatching { withContext(Dispatchers.IO) { importImage(context, uri, store) } }
            .onSuccess {
                if (store.account == account) editor.command("image", JSONObject().put("media", it))
                // The panel closes even if the account changed and the image was not inserted.
                writePanel(panelState, "")
            }
            .onFailure {
                // The exception message is shown when present, otherwise a generic failure text.
                Toast.makeText(context, it.message ?: "图片添加失败", Toast.LENGTH_SHORT).show()
            }
    }
}
