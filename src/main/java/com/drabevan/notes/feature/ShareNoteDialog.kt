/*
 * Shows a dialog that shares a note as plain text, as PNG long images or as a DOCX file, running
 * each export in a coroutine. ShareNoteDialog holds the UI state (busy flag, error text, generated
 * image pages, current page index and running job) and passes getters and setters for it to share,
 * which builds a send intent and opens the system chooser. Long images take two passes: the first
 * "image" call only generates the page files and stores them, which switches the dialog into
 * preview mode. Confirming calls share again, and this time it sends the stored files.
 */
package com.drabevan.notes.feature

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteExporter
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each label is typed as RowScope content so it can be passed straight to a TextButton as its
 * content parameter.
 */
private val shareLabel: @Composable RowScope.() -> Unit = { Text("分享") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val cancelLabelRepeat: @Composable RowScope.() -> Unit = cancelLabel

private val viewEndLabel: @Composable RowScope.() -> Unit = { Text("查看末尾") }

internal val nextLabel: @Composable RowScope.() -> Unit = { Text("下一张") }

private val textLabel: @Composable RowScope.() -> Unit = { Text("文字") }

internal val longImageLabel: @Composable RowScope.() -> Unit = { Text("长图") }

private val wordDocLabel: @Composable RowScope.() -> Unit = { Text("Word 文档（可编辑 DOCX）") }

/** Shares a note as text, one or more long images, or a Word document. */
@Composable
fun ShareNoteDialog(
    note: Note,
    editor: OfflineEditor,
    store: PreviewStore,
    onClose: () -> Unit
) {
    // Set to true when a share starts and back to false when its coroutine ends, whether it
    // succeeds or fails; while true, the buttons are disabled and the progress bar shows.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var chunkPreview by remember { mutableStateOf<Bitmap?>(null) }
    // An empty list means the dialog shows the format menu, and a non-empty list means it shows
    // the image preview. The title, buttons and body all branch on this.
    var previewPages by remember { mutableStateOf<List<File>>(emptyList()) }
    var previewPage by remember { mutableIntStateOf(0) }
    // Kept as a MutableState holder rather than a delegated var so share can store the launched
    // job and the dismiss and close handlers can cancel it.
    val shareJob = remember { mutableStateOf<Job?>(null) }
    val previewScroll = rememberScrollState()
    // Restarts whenever the page list or the page index changes. It first clears the old bitmap
    // and scrolls to the top, so a stale page is never shown while the next one decodes.
    LaunchedEffect(previewPages, previewPage) {
        chunkPreview = null
        previewScroll.scrollTo(0)
        // With inSampleSize 2 the decoder halves each dimension, so a 1080×8000 page decodes as
        // 540×4000, a quarter of the pixels. If decoding fails, decodeFile yields null and no
        // image is drawn.
        if (previewPages.isNotEmpty()) chunkPreview = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(
                previewPages[previewPage].path,
                BitmapFactory.Options().apply { inSampleSize = 2 }
            )
        }
    }
    AlertDialog(
        onDismissRequest = {
            shareJob.value?.cancel()
            onClose()
        },
        confirmButton = {
            if (previewPages.isNotEmpty()) TextButton(
                onClick = {
                    share(
                        scope,
                        { busy },
                        { busy = it },
                        { error = it },
                        note,
                        context,
                        store,
                        onClose,
                        previewPages,
                        { previewPages = it },
                        shareJob,
                        "image"
                    )
                },
                enabled = !busy
            ) { Text("确认分享") } else TextButton(
                onClick = {
                    shareJob.value?.cancel()
                    onClose()
                }
            ) { Text("关闭") }
        },
        dismissButton = {
            if (previewPages.isNotEmpty()) TextButton(onClick = onClose) { Text("返回") }
        },
        title = {
            Text(
                when {
                    // Empty is checked first because the page-count text would otherwise read
                    // "1/0" before any pages exist.
                    previewPages.isEmpty() -> "分享笔记"
                    previewPages.size == 1 -> "长图预览"
                    else -> "长图 ${previewPage + 1}/${previewPages.size}"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (previewPages.isNotEmpty()) {
                    // The box is capped at 320dp and scrolls vertically, so a tall page is viewed
                    // through this window instead of stretching the dialog.
                    Box(
                        Modifier.heightIn(max = 320.dp).fillMaxWidth()
                            .verticalScroll(previewScroll),
                        contentAlignment = Alignment.TopStart
                    ) {
                        chunkPreview?.let {
                            // The aspect ratio keeps the page's proportions at full width: a
                            // 540×4000 bitmap gives 0.135, so it is laid out about 7.4 times as
                            // tall as it is wide.
                            Image(
                                it.asImageBitmap(),
                                contentDescription = "笔记长图预览",
                                modifier = Modifier.fillMaxWidth()
                                    .aspectRatio(
                                        it.width.toFloat() / it.height.toFloat()
                                    )
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Animates to the scroll state's maxValue, which jumps to the bottom of
                        // the current page rather than moving by a fixed amount.
                        TextButton(
                            onClick = {
                                scope.launch { previewScroll.animateScrollTo(previewScroll.maxValue) }
                            }
                        ) { Text("下一屏") }
                        // The index wraps with modulo: with 3 pages, index 2 becomes (2+1)%3 = 0,
                        // back to the first page.
                        if (previewPages.size > 1) TextButton(
                            onClick = { previewPage = (previewPage + 1) % previewPages.size },
                            content = nextLabel
                        )
                    }
                    if (previewPages.size > 1) Text(
                        "内容较长，已按段落生成 ${previewPages.size} 张长图。",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (error.isNotEmpty()) Text(error, color = overdue)
                } else {
                    // Text has no preview step; share builds the intent and opens the chooser at
                    // once.
                    TextButton(
                        onClick = {
                            share(
                                scope,
                                { busy },
                                { busy = it },
                                { error = it },
                                note,
                                context,
                                store,
                                onClose,
                                previewPages,
                                { previewPages = it },
                                shareJob,
                                "text"
                            )
                        },
                        enabled = !busy
                    ) { Text("文本") }
                    // From the menu, this button only generates the pages and enters preview mode.
                    // The confirm button then sends them.
                    TextButton(
                        onClick = {
                            share(
                                scope,
                                { busy },
                                { busy = it },
                                { error = it },
                                note,
                                context,
                                store,
                                onClose,
                                previewPages,
                                { previewPages = it },
                                shareJob,
                                "image"
                            )
                        },
                        enabled = !busy,
                        content = longImageLabel
                    )
                    TextButton(
                        onClick = {
                            share(
                                scope,
                                { busy },
                                { busy = it },
                                { error = it },
                                note,
                                context,
                                store,
                                onClose,
                                previewPages,
                                { previewPages = it },
                                shareJob,
                                "word"
                            )
                        },
                        enabled = !busy
                    ) { Text("Word") }
                    if (busy) {
                        LinearProgressIndicator(color = gold)
                        Text("正在排版与生成…")
                    }
                    if (error.isNotEmpty()) Text(error, color = overdue)
                }
            }
        },
        containerColor = Color.White
    )
}

/**
 * Starts a share of the given kind ("text", "image" or "word") on scope, reading and writing the
 * dialog's state through the passed lambdas. The dialog closes only after the chooser has been
 * started; on an error it stays open and shows the message.
 */
private fun share(
    scope: CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    note: Note,
    context: Context,
    store: PreviewStore,
    close: () -> Unit,
    previewPages: List<File>,
    setPreviewPages: (List<File>) -> Unit,
    shareJob: MutableState<Job?>,
    kind: String
) {
    // Guards against a second launch while one is running, even if a click arrives before the
    // disabled button recomposes.
    if (busy()) return
    setBusy(true)
    setError("")
    shareJob.value = scope.launch {
        try {
            val intent = if (kind == "text") {
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, NoteExporter.plain(note))
            } else {
                val files = when {
                    kind == "word" -> listOf(
                        withContext(Dispatchers.IO) {
                            // The DOCX export runs on the IO dispatcher because it writes a file.
                            NoteExporter.docx(context, note, store.mediaDirectory)
                        }
                    )

                    previewPages.isNotEmpty() -> previewPages
                    // Without a preview yet, the long images are generated and shown for confirmation first.
                    else -> {
                        // Storing the pages switches the dialog into preview mode. The early
                        // return skips the chooser, and the finally block still clears busy. If
                        // the exporter returns an empty list, the dialog stays on the menu.
                        setPreviewPages(NoteExporter.images(context, note, store))
                        return@launch
                    }
                }
                // The URI authority is the package name plus ".files". getUriForFile throws if the
                // file lies outside the provider's configured paths, and the generic catch below
                // turns that into the dialog error.
                val uris = files.map {
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.files",
                        it
                    )
                }
                // All URIs go into the ClipData so that the read-permission flag added below
                // covers each file, not only the first.
                val clip = ClipData.newUri(context.contentResolver, "启明笔记", uris.first())
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                // A single file is sent with ACTION_SEND and a MIME type matching its kind.
                // Several files can only be images, so they are sent with ACTION_SEND_MULTIPLE and
                // an ArrayList of stream URIs.
                if (uris.size == 1) Intent(Intent.ACTION_SEND).apply { clipData = clip }
                    .putExtra(Intent.EXTRA_STREAM, uris.first())
                    .setType(
                        if (kind == "word")
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        else "image/png"
                    ) else Intent(Intent.ACTION_SEND_MULTIPLE).apply { clipData = clip }
                    .setType("image/png")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // Without this grant, the receiving app could not open the FileProvider content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(intent, "分享启明笔记")
            // Starting an activity from a context that is not an Activity requires a new task.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no message.
            setError(e.message ?: "分享失败，请重试")
        } finally {
            // Runs on every path, including the early return after generating previews, so busy
            // never stays true.
            setBusy(false)
        }
    }
}
