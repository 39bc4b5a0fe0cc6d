package com.drabevan.notes.feature

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import java.io.File
import java.util.UUID
import org.json.JSONObject

// This file holds part of a larger editor class: the helpers that handle menu actions,
// drawing commits, title edits and note trashing. Members used here but declared in other parts:
// private fun setDeleting(state: MutableState<Boolean>, value: Boolean)
// private fun setShowTagPicker(state: MutableState<Boolean>, value: Boolean)
// private fun setShowDrawing(state: MutableState<Boolean>, value: Boolean)
// private fun getImageUri(state: MutableState<String?>): String?
// private fun setSaving(state: MutableState<Boolean>, value: Boolean)
// private fun setTitle(state: MutableState<String>, value: String)
// private fun setQuery(state: MutableState<String>, value: String)
// private fun setImageUri(state: MutableState<String?>, value: String?)
// private fun setCameraFile(state: MutableState<File?>, file: File)
// saveNote is also called here and declared in another part.

private fun onMenuAction(
  index: Int,
  vault: PrivateVault?,
  editor: OfflineEditor,
  launcher: ManagedActivityResultLauncher<String, Uri?>,
  cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
  context: Context,
  scope: RowScope,
  query: MutableState<String>,
  onAgentCommand: ((String, Boolean) -> Unit)?,
  note: Note,
  store: PreviewStore,
  appContext: String,
  isSaving: MutableState<Boolean>,
  isDirty: MutableState<Boolean>,
  isBodyComposing: MutableState<Boolean>,
  showPrivateDialog: MutableState<Boolean>,
  isProcessing: MutableState<Boolean>,
  showProcessError: MutableState<Boolean>,
  cameraFile: MutableState<File?>,
  imageUri: MutableState<String?>,
  showDrawing: MutableState<Boolean>,
  showTagPicker: MutableState<Boolean>,
) {
  // The search query is cleared for every index, including ones that match no branch.
  setQuery(query, "")
  when (index) {
    // Without a vault this opens the image picker. With a vault the editor is flushed before
    // saving, and the agent command gets false (index 1 passes true).
    0 -> if (vault == null) launcher.launch("image/*") else editor.flush {
      saveNote(store, appContext, editor, note, vault, isSaving, isDirty, isBodyComposing, showPrivateDialog, isProcessing, showProcessError)
      onAgentCommand?.invoke(note.id, false)
    }
    1 -> if (vault == null) {
      // Each capture gets its own UUID-named file under cacheDir/camera. mkdirs runs first so the
      // folder exists.
      val file = File(context.cacheDir, "camera").apply { mkdirs() }.let { File(it, "${UUID.randomUUID()}.jpg") }
      setCameraFile(cameraFile, file)
      // The authority must be "<package>.files". Any failure, from getUriForFile or the launch,
      // shows the toast, and cameraFile stays set.
      runCatching { cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file)) }
        .onFailure { Toast.makeText(context, "本设备没有可用相机", Toast.LENGTH_SHORT).show() }
    } else editor.flush {
      saveNote(store, appContext, editor, note, vault, isSaving, isDirty, isBodyComposing, showPrivateDialog, isProcessing, showProcessError)
      onAgentCommand?.invoke(note.id, true)
    }
    // Clearing imageUri first makes commitDrawing send "image" (a new drawing) instead of
    // "replaceDrawing".
    2 -> { setImageUri(imageUri, null); setShowDrawing(showDrawing, true) }
    3 -> setShowTagPicker(showTagPicker, true)
  }
}

private fun commitDrawing(editor: OfflineEditor, imageUri: MutableState<String?>, showDrawing: MutableState<Boolean>, mediaId: String, strokesJson: String) {
  // A null imageUri means a new drawing ("image"); otherwise the existing drawing is replaced.
  // Both carry the same media and drawing fields.
  editor.command(if (getImageUri(imageUri) == null) "image" else "replaceDrawing", JSONObject().put("media", mediaId).put("drawing", strokesJson))
  setShowDrawing(showDrawing, false)
}

private fun commitTitle(value: String, title: MutableState<String>, editing: MutableState<Boolean>) {
  setTitle(title, value)
  setSaving(editing, false)
}

private fun trashNote(vault: PrivateVault?, store: PreviewStore, note: Note, editor: OfflineEditor, onBack: () -> Unit, isDeleting: MutableState<Boolean>) {
  // isDeleting is never reset here.
  setDeleting(isDeleting, true)
  // In the vault, a note id that is not found trashes nothing.
  if (vault == null) store.trashNotes(setOf(note.id)) else vault.notes.firstOrNull { it.id == note.id }?.let(vault::trash)
  editor.hideKeyboard()
  onBack()
}
