/*
 * Adds an image to a private note, from either the gallery or a fresh camera shot, and saves it
 * through a vault writer for that note. Calling the returned function opens a writer and starts
 * the chosen activity. Both activity results go through one callback, which takes the writer and
 * the temporary camera file out of state and appends the image bytes off the main thread. It then
 * cancels the writer and deletes the file. A two-minute timer and the disposal effect release any
 * writer that no result claims.
 */
package com.drabevan.notes.feature

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.drabevan.notes.core.NoteMedia
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberPrivateImagePicker(store: PreviewStore): (String, Boolean) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var writer by remember { mutableStateOf<PrivateVault.PrivateImageWrite?>(null) }
    var cameraFile by remember { mutableStateOf<File?>(null) }

    // Both state slots are cleared before anything else, so the timer or a later launch cannot
    // cancel or reuse the writer this result now holds. A null uri, or a result with no pending
    // writer, only releases what was taken.
    fun receive(uri: Uri?) {
        val current = writer
        writer = null
        val file = cameraFile
        cameraFile = null
        if (uri == null || current == null) {
            current?.cancel()
            file?.delete()
            return
        }
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val image = NoteMedia.privateImage(context, uri)
                    // Wipe the plain image bytes once they have been handed to the writer.
                    try { current.append(image) } finally { image.fill(0) }
                }
            }
            if (result.isSuccess) Toast.makeText(context, "图片已保存，解锁私密笔记后查看", Toast.LENGTH_SHORT).show()
            result.exceptionOrNull()?.let { Toast.makeText(context, it.message ?: "图片添加失败", Toast.LENGTH_SHORT).show() }
            // This runs whether the append succeeded or threw, so the writer is always cancelled
            // and the camera file always deleted here.
            current.cancel()
            file?.delete()
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { receive(it) }
    // TakePicture reports only a Boolean, so the Uri is rebuilt from the remembered file when
    // saved is true; otherwise receive gets null and cleans up.
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        receive(cameraFile?.takeIf { saved }?.let {
            FileProvider.getUriForFile(context, "${context.packageName}.files", it)
        })
    }
    DisposableEffect(Unit) {
        onDispose { writer?.cancel(); cameraFile?.delete() }
    }
    return { noteId, camera ->
        writer?.cancel()
        val nextWriter = PrivateVault.get(store).imageWriter(noteId)
        writer = nextWriter
        scope.launch {
            // Drop the writer if no picker result has claimed it after two minutes.
            delay(120_000)
            // Identity check: the timer drops only the writer made by this call, so it does
            // nothing once receive has taken that writer or a newer call has replaced it.
            if (writer === nextWriter) {
                nextWriter.cancel(); writer = null; cameraFile?.delete(); cameraFile = null
            }
        }
        runCatching {
            if (camera) {
                val directory = File(context.cacheDir, "camera").apply { mkdirs() }
                val file = File(directory, "private-${UUID.randomUUID()}.jpg")
                cameraFile = file
                capture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
            } else pick.launch("image/*")
        }.onFailure {
            // If starting the activity throws, the new writer and temporary file are released at
            // once rather than left for the timer.
            writer?.cancel(); writer = null; cameraFile?.delete(); cameraFile = null
        }
    }
}
