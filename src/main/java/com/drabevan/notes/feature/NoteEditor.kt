/*
 * Shows one note in a full-screen Compose editor: a title field, a folder and save-status line,
 * the embedded OfflineEditor view, toolbars, bottom sheets and dialogs, all drawn over the note
 * skin's paper and pattern. Every write goes through saveEditorNote. It builds schema-3 blocks
 * from editor.state, skips unchanged or empty notes by comparing a signature string, and writes to
 * the private vault or the store. Edits and changes to title, folder or skin restart a 350 ms
 * autosave. Close, flush requests, ON_STOP, vault locking and disposal also save. NoteEditor
 * creates the MutableState holders and passes them by reference to the private helpers, which read
 * and write them directly. The shared removedState flag stops every save path once the note is
 * trashed.
 */
package com.drabevan.notes.feature

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.FormatAlignRight
import androidx.compose.material.icons.outlined.FormatColorFill
import androidx.compose.material.icons.outlined.FormatIndentDecrease
import androidx.compose.material.icons.outlined.FormatIndentIncrease
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteSkin
import com.drabevan.notes.core.NoteSkins
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import com.drabevan.notes.core.json
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import kotlin.Pair
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opted in because ModalBottomSheet is experimental Material 3 API. A non-null privateVault means
 * the note belongs to the vault. Saves then go to the vault, sharing is hidden, and the move entry
 * moves the note back out. onMovePrivate receives the freshly saved note after a move.
 * onPrivateImage receives the note id after a save, plus true for the camera tile and false for
 * the gallery tile, when inside the vault.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteEditor(
    initial: Note,
    store: PreviewStore,
    onClose: () -> Unit,
    privateVault: PrivateVault? = null,
    onMovePrivate: ((Note) -> Unit)? = null,
    onPrivateImage: ((String, Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    val manager = LocalFocusManager.current
    // May be null, so every use goes through a safe call.
    val controller = LocalSoftwareKeyboardController.current
    // Only a schema-3 document is handed to the editor. Blocks that fail to parse as JSON, or
    // parse with any other schemaVersion (for example 2), become null. Keyed on the note id, so
    // opening a different note parses again.
    val nativeDocument = remember(initial.id) {
        runCatching {
            JSONObject(initial.blocks).takeIf { it.optInt("schemaVersion") == 3 }
        }.getOrNull()
    }
    // A single editor instance per note id. The autosave, dispose and lifecycle effects and the
    // AndroidView key all depend on this identity, so a new id tears them down and rebuilds them.
    val editor = remember(initial.id) { OfflineEditor(context, store, nativeDocument, privateVault) }
    val scope = rememberCoroutineScope()
    // Captured when the note opens. saveEditorNote compares it with store.account and writes
    // nothing once the store has switched accounts.
    val account = remember(initial.id) { store.account }
    // Title, folder and skin are remembered per note id. The holder objects go to the helpers, and
    // the delegated vars below serve the local UI.
    val titleState = remember(initial.id) { mutableStateOf(initial.title) }
    var title by titleState
    val folderState = remember(initial.id) { mutableStateOf(initial.folder) }
    var folder by folderState
    val skinIdState = remember(initial.id) { mutableStateOf(initial.skin) }
    var skinId by skinIdState
    // Bumped on every editor change; restarts the autosave delay.
    var revision by remember { mutableIntStateOf(0) }
    // Bottom sheet kind ("format" or "add"); empty when closed.
    val sheetState = remember { mutableStateOf("") }
    var sheet by sheetState
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val skinPickerOpenState = remember { mutableStateOf(false) }
    var skinPickerOpen by skinPickerOpenState
    val tableMenuOpenState = remember { mutableStateOf(false) }
    var tableMenuOpen by tableMenuOpenState
    // Find bar visibility and query are local. The query also drives the title highlighting below.
    var findOpen by remember { mutableStateOf(false) }
    var findQuery by remember { mutableStateOf("") }
    // Starts as the saved message. saveEditorNote replaces it with the saved or failed text after
    // each write attempt.
    val statusState = remember { mutableStateOf("已保存到本机") }
    val status by statusState
    // Set by close(). The autosave effect checks it on start, so a change made after closing began
    // does not schedule another save.
    var leaving by remember { mutableStateOf(false) }
    // Turned on by trashNote and never turned off here. saveEditorNote returns at its first check
    // while it is true.
    val removedState = remember { mutableStateOf(false) }
    val tableOpenState = remember { mutableStateOf(false) }
    var tableOpen by tableOpenState
    val drawingOpenState = remember { mutableStateOf(false) }
    var drawingOpen by drawingOpenState
    // Stroke JSON of the drawing being edited, or null for a new drawing. commitDrawing uses this
    // to choose between "image" and "replaceDrawing".
    val drawingState = remember { mutableStateOf<String?>(null) }
    var drawing by drawingState
    var deleteOpen by remember { mutableStateOf(false) }
    val deleteTableOpenState = remember { mutableStateOf(false) }
    var deleteTableOpen by deleteTableOpenState
    val folderOpenState = remember { mutableStateOf(false) }
    var folderOpen by folderOpenState
    var shareOpen by remember { mutableStateOf(false) }
    // Empty until the first successful save, then the signature of what was last written.
    // saveEditorNote uses it to skip repeat writes.
    val savedSignatureState = remember { mutableStateOf("") }
    // Recomputed on every recomposition from skinId. ink comes from the skin's hex string through
    // Android's parseColor, which throws on text it cannot parse.
    val skin = NoteSkins.find(skinId)
    val ink = Color(android.graphics.Color.parseColor(skin.ink))
    // Label to editor command. The table dropdown and the inline table row both use this list.
    // runCommand diverts "deleteTable" to a confirmation dialog instead of sending it.
    val tableActions = listOf(
        "加行" to "addRowAfter",
        "加列" to "addColumnAfter",
        "删行" to "deleteRow",
        "删列" to "deleteColumn",
        "删除表格" to "deleteTable"
    )

    // The holders are remembered objects, so a save captured by an older callback still reads the
    // current title, folder, skin and signature.
    fun save() {
        // Once the note is trashed (removedState), no later trigger (dispose, ON_STOP, pending
        // autosave) may write it back.
        saveEditorNote(store, account, editor, initial, privateVault, removedState, titleState, folderState, skinIdState, savedSignatureState, statusState)
    }

    // Order matters here. The flag and keyboard dismissal come first, and flush makes the editor
    // report its pending content before save() reads editor.state. onClose runs only after that
    // save has been attempted.
    fun close() {
        leaving = true
        manager.clearFocus()
        controller?.hide()
        editor.flush {
            save()
            onClose()
        }
    }

    // Both the Compose controller and the editor's own keyboard are hidden, so the sheet does not
    // open under an IME.
    fun open(kind: String) {
        controller?.hide()
        editor.hideKeyboard()
        sheet = kind
    }

    // The sheet closes at once, and the copy into the store runs on the IO dispatcher. Any failure
    // becomes null and inserts nothing. On success, the "image" command is sent from the
    // composition's scope after withContext returns.
    fun addUri(uri: Uri) {
        sheet = ""
        scope.launch {
            val image = runCatching { withContext(Dispatchers.IO) {
                importImageFromUri(context, uri, store)
            } }.getOrNull()
            image?.let { copied -> editor.command("image", JSONObject().put("media", copied)) }
        }
    }

    // Reassigned on every recomposition, so the callback always closes over the current save. A
    // change flagged "flush" is saved at once as well as restarting the debounce through revision.
    editor.onChange = { change ->
        revision++
        if (change.optBoolean("flush")) save()
    }
    // Applies the current skin once the editor reports it is ready. Like onChange, it is replaced
    // on each recomposition, so it uses the skin of the latest composition.
    editor.onReady = {
        editor.theme(skin.json())
    }
    // Each change to a key cancels the running effect and starts a new one, which debounces the
    // saves. Edits at 0, 100 and 200 ms give a single save at about 550 ms.
    LaunchedEffect(revision, title, folder, skinId) {
        if (leaving) return@LaunchedEffect
        delay(350)
        save()
    }
    // Sends the theme again whenever the skin changes after the editor is ready.
    LaunchedEffect(skinId) {
        editor.theme(skin.json())
    }
    DisposableEffect(editor) {
        // Saves when the editor leaves composition, for example on navigation, even without
        // close(), then releases the WebView.
        EditorDisposeEffect(editor, store, account, initial, privateVault, removedState, titleState, folderState, skinIdState, savedSignatureState, statusState)
    }
    // Inside the vault, the note id is registered as being edited. beforeLock is pointed at save()
    // so content is written before the vault locks.
    DisposableEffect(privateVault, editor) {
        if (privateVault != null) {
            privateVault.beginEdit(initial.id)
            privateVault.beforeLock = {
                save()
            }
        }
        VaultDisposeEffect(privateVault, initial)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per owner and editor pair. Reading through
    // rememberUpdatedState lets it call the save closure from the latest composition.
    val saveOnStop by rememberUpdatedState<() -> Unit>({ save() })
    // Saves when the screen stops, for example when the app goes to the background. The observer
    // is removed when the effect leaves.
    DisposableEffect(lifecycleOwner, editor) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) saveOnStop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Back first closes an open sheet. Only a back press with no sheet open leaves through
    // close().
    BackHandler {
        if (sheet.isNotEmpty()) {
            sheet = ""
        } else {
            close()
        }
    }
    // rememberSaveable keeps the capture target across activity recreation, so the camera result
    // can still find its file.
    val cameraFileState = rememberSaveable { mutableStateOf<File?>(null) }
    val cameraFile by cameraFileState
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addUri(uri)
    }
    // The URI uses the same FileProvider authority as the launch and then goes through the normal
    // import. A cancelled or failed capture deletes the empty temporary file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = cameraFile
        if (file != null) {
            if (saved) {
                addUri(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
            } else {
                file.delete()
            }
        }
    }
    // The paper colour is painted first and the pattern Canvas over it. The column is then inset
    // for the status bar, navigation bar and keyboard.
    Box(Modifier.fillMaxSize().background(Color(skin.paper))) {
        SkinPattern(skin, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // Fixed 56 dp top bar. Back sits at the start, undo and redo sit in the centre and are
            // enabled from editor.canUndo and editor.canRedo, and share and the overflow sit at
            // the end.
            Box(Modifier.fillMaxWidth().height(56.dp)) {
                Action(Icons.Outlined.ArrowBack, "返回笔记", ink, onClick = { close() })
                Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                    Action(Icons.Outlined.Undo, "撤销", ink, editor.canUndo) { editor.command("undo") }
                    Action(Icons.Outlined.Redo, "重做", ink, editor.canRedo) { editor.command("redo") }
                }
                Row(Modifier.align(Alignment.CenterEnd)) {
                    // Share is offered only outside the vault. It flushes and saves first, so the
                    // dialog's snapshot of editor.state holds the latest content.
                    if (privateVault == null) {
                        Action(Icons.Outlined.Share, "分享笔记", ink) {
                            editor.hideKeyboard()
                            editor.flush {
                                save()
                                shareOpen = true
                            }
                        }
                    }
                    Box {
                        Action(Icons.Outlined.MoreVert, "笔记更多", ink) { menuOpen = true }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("查找") },
                                onClick = {
                                    menuOpen = false
                                    sheet = ""
                                    controller?.hide()
                                    findOpen = true
                                }
                            )
                            // Skins, moving to a folder, into or out of the private space (saving
                            // first, so the latest content goes along) and table editing.
                            editorMenuItems(controller, editor, privateVault, store, account, titleState, initial, removedState, skinIdState, onMovePrivate, menuOpenState, skinPickerOpenState, sheetState, folderState, savedSignatureState, statusState, folderOpenState, tableMenuOpenState)
                            DropdownMenuItem(
                                text = { Text("删除笔记") },
                                onClick = {
                                    menuOpen = false
                                    deleteOpen = true
                                }
                            )
                        }
                        // The quick picker lists only the first seven skins. The skins sheet shows
                        // the full set.
                        DropdownMenu(expanded = skinPickerOpen, onDismissRequest = { skinPickerOpen = false }) {
                            NoteSkins.all.take(7).forEach { item ->
                                DropdownMenuItem(text = { Text(item.title) }, onClick = { skinId = item.id; skinPickerOpen = false })
                            }
                        }
                        // Every entry is disabled unless the editor reports that the caret is
                        // inside a table.
                        DropdownMenu(expanded = tableMenuOpen, onDismissRequest = { tableMenuOpen = false }) {
                            tableActions.forEach { (label, action) ->
                                DropdownMenuItem(text = { Text(label) }, enabled = editor.inTable, onClick = { tableMenuOpen = false; runCommand(action, editor, deleteTableOpenState) })
                            }
                        }
                    }
                }
            }
            // Shows the current folder name and the status text written by saveEditorNote.
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
                Text(folder, Modifier.weight(1f), color = Muted, fontSize = 11.sp)
                Text(status, color = Muted, fontSize = 10.sp)
            }
            // The previous and next buttons send the raw query string to the editor. The same
            // query also highlights matches in the title field.
            if (findOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(
                        value = findQuery,
                        onValueChange = { findQuery = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("查找") },
                        singleLine = true
                    )
                    // Search inside the note body is done by the editor. This screen only forwards
                    // the query.
                    TextButton({ editor.command("findPrevious", findQuery) }) { Text("上一个", color = ink) }
                    TextButton({ editor.command("findNext", findQuery) }) { Text("下一个", color = ink) }
                    Action(Icons.Outlined.Close, "关闭查找") { findOpen = false }
                }
            }
            TextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text("标题") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = Gold,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                ),
                textStyle = TextStyle(color = ink, fontSize = 25.sp, fontWeight = FontWeight.Medium),
                // Highlights every match of the find query in the title.
                visualTransformation = VisualTransformation { text ->
                    val builder = AnnotatedString.Builder(text)
                    // The blank check also prevents an endless loop, because an empty query would
                    // match at start forever. Matches do not overlap: "abab" with "ab" styles 0–2
                    // and 2–4, but "aaa" with "aa" styles only 0–2.
                    if (findOpen && findQuery.isNotBlank()) {
                        var start = 0
                        while (true) {
                            val index = text.text.indexOf(findQuery, start)
                            if (index < 0) break
                            builder.addStyle(
                                SpanStyle(background = Gold.copy(alpha = 0.3f)),
                                index,
                                index + findQuery.length
                            )
                            start = index + findQuery.length
                        }
                    }
                    // Identity mapping is correct because only span styles are added. The visible
                    // text and its offsets are unchanged.
                    TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
                }
            )
            // Keyed on the editor, so another note's editor gets its own view.
            key(editor) { AndroidView(
                factory = { editor.create() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) }
            // The image toolbar appears when the editor state has an "image" object. The current
            // alignment is shown in Gold, and widths are sent as percentages.
            editor.state?.optJSONObject("image")?.let { image ->
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    listOf("靠左" to "left", "居中" to "center", "靠右" to "right").forEach { (label, align) ->
                        TextButton({ editor.command("imageAlign", align) }) {
                            Text(label, color = if (image.optString("align") == align) Gold else ink)
                        }
                    }
                    listOf(50, 75, 100).forEach { width ->
                        TextButton({ editor.command("imageWidth", width) }) { Text("宽度 $width%", color = ink) }
                    }
                    TextButton({ editor.command("moveImage", "up") }) { Text("上移", color = ink) }
                    TextButton({ editor.command("moveImage", "down") }) { Text("下移", color = ink) }
                    // Only images that carry drawing strokes can be edited again. Loading them
                    // into drawing makes the later commit a replaceDrawing.
                    if (!image.isNull("drawing")) {
                        TextButton({
                            drawing = image.optString("drawing")
                            drawingOpen = true
                        }) { Text("编辑涂鸦", color = ink) }
                    }
                    TextButton({ editor.command("deleteImage") }) { Text("删除图片") }
                }
            }
            // Inline table actions, shown while the caret is in a table. They go through
            // runCommand, so deleting asks for confirmation first.
            if (editor.inTable) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                tableActions.forEach { (label, action) ->
                    TextButton({
                        runCommand(action, editor, deleteTableOpenState)
                    }) { Text(label, color = ink) }
                }
            }
            HorizontalDivider(color = Muted.copy(alpha = 0.15f))
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // Gold when the editor reports the active paragraph as a task list. A missing
                // state or key counts as false.
                val taskList = editor.state?.optJSONObject("active")?.optBoolean("taskList") == true
                Action(Icons.Outlined.CheckCircle, "切换清单", if (taskList) Gold else ink) { editor.command("check") }
                TextButton({ open("format") }) { Text("Aa", color = ink, fontSize = 23.sp) }
                Action(Icons.Outlined.Add, "添加内容", ink) { open("add") }
            }
        }
    }

    // The sheet is open while sheet holds a kind. Dismissing it or choosing an option that clears
    // the kind closes it.
    if (sheet.isNotEmpty()) {
        ModalBottomSheet(onDismissRequest = { sheet = "" }, containerColor = Color.White) {
            // "format", "skins" or "add" (相册, 拍摄, 涂鸦, 表格; camera files go to cache/camera).
            NoteEditorSheet(editor, sheetState, skinIdState, privateVault, store, account, titleState, initial, folderState, onPrivateImage, galleryLauncher, context, cameraLauncher, removedState, savedSignatureState, statusState, tableOpenState, cameraFileState, drawingOpenState, drawingState)
        }
    }
    // Counts come from the dialog, already clamped to 1–10, and go to the editor as rows and cols.
    if (tableOpen) TableInsertDialog({ tableOpen = false }) { rows, cols ->
        editor.command("table", JSONObject().put("rows", rows).put("cols", cols)); tableOpen = false
    }
    // Reached only through runCommand. The deleteTable command is sent only after this
    // confirmation.
    if (deleteTableOpen) AlertDialog(
        onDismissRequest = { deleteTableOpen = false },
        confirmButton = {
            TextButton({
                editor.command("deleteTable")
                deleteTableOpen = false
            }) { Text("删除") }
        },
        dismissButton = { TextButton({ deleteTableOpen = false }) { Text("取消") } },
        title = { Text("删除表格") },
        text = { Text("确定删除整个表格？") }
    )
    // Opens DoodleEditor with the current drawing, or null for a new one. The result goes to
    // commitDrawing.
    if (drawingOpen) DoodleEditor(store, { drawingOpen = false }, drawing, privateVault) { media, strokes ->
        commitDrawing(editor, drawingState, drawingOpenState, media, strokes)
    }
    // Lists the store's folders plus the uncategorised entry at the end. Picking one changes
    // folder, which restarts the autosave effect.
    if (folderOpen) AlertDialog(
        onDismissRequest = { folderOpen = false },
        confirmButton = {},
        title = { Text("移动到文件夹") },
        text = {
            Column {
                (store.folders + "未分类").forEach { name ->
                    TextButton({
                        folder = name
                        folderOpen = false
                    }) { Text(name, color = Ink) }
                }
            }
        }
    )
    // Confirming trashes the note and leaves the screen. Dismissing only closes the dialog.
    if (deleteOpen) AlertDialog(
        onDismissRequest = { deleteOpen = false },
        confirmButton = {
            TextButton({
                // Sets removedState before trashing and onClose so the dispose and ON_STOP saves
                // become no-ops instead of restoring the note.
                trashNote(privateVault, store, initial, editor, onClose, removedState)
            }) { Text("删除") }
        },
        dismissButton = { TextButton({ deleteOpen = false }) { Text("取消") } },
        title = { Text("删除笔记") },
        text = { Text("笔记将移到回收站。") }
    )
    // Builds blocks in the same schema-3 shape that saveEditorNote writes. It expects editor.state
    // to have "doc" and "media", because getJSONObject and getJSONArray throw JSONException
    // otherwise. It falls back to the opened note's blocks when the state is null.
    if (shareOpen) {
        val blocks = editor.state?.let {
            JSONObject().put("schemaVersion", 3).put("doc", it.getJSONObject("doc"))
                .put("media", it.getJSONArray("media")).toString()
        } ?: initial.blocks
        // The note to share combines the opened note with the current title, folder and skin, so
        // unsaved metadata is included.
        val currentNote = initial.copy(title = title, folder = folder, blocks = blocks, skin = skinId)
        ShareNoteDialog(currentNote, editor, store) { shareOpen = false }
    }
}

@Composable private fun skinsItemText() {
 Text("皮肤")
}

@Composable private fun moreSkinsItemText() {
    Text("更多皮肤")
}

@Composable private fun movePrivateItemText() {
 Text("加入私密笔记")
}

@Composable private fun tableEditItemText() {Text("表格编辑")}

/**
 * Every entry first closes the overflow menu. "More skins" opens the skins sheet. The move entry
 * moves a vault note back out, or opens the folder picker for a normal note. The private-move
 * entry saves first and then hands the stored note to onMove.
 */
@Composable private fun ColumnScope.editorMenuItems(
 controller:SoftwareKeyboardController?,
 editor:OfflineEditor,
 privateVault:PrivateVault?,
 store:PreviewStore,
 account:String,
 titleState:MutableState<String>,
 routeNote:Note,
 removedState:MutableState<Boolean>,
 skinIdState:MutableState<String>,
 onMove:((Note)->Unit)?,
 menuOpen:MutableState<Boolean>,
 skinPickerOpen:MutableState<Boolean>,
 activePanel:MutableState<String>,
 folderState:MutableState<String>,
 savedSignatureState:MutableState<String>,
 statusState:MutableState<String>,
 movePromptOpen:MutableState<Boolean>,
 tableMenuOpen:MutableState<Boolean>) {
    DropdownMenuItem(text={skinsItemText()},onClick={menuOpen.value=false; skinPickerOpen.value=true})
    DropdownMenuItem(text={moreSkinsItemText()},onClick={menuOpen.value=false; openEditor(controller,editor,activePanel,"skins")})
    DropdownMenuItem(text={Text(if(privateVault!=null) "移回普通笔记" else "移动")},onClick={moveOrPrompt(privateVault, editor,menuOpen,store,account, routeNote,folderState, titleState,removedState,skinIdState, savedSignatureState, statusState, onMove, movePromptOpen) })
    // Only offered outside the vault and when a move callback exists
    if(privateVault==null && onMove!=null){
        DropdownMenuItem(text={movePrivateItemText()},onClick={saveAndMove(editor, menuOpen, store, account, routeNote, privateVault, folderState, titleState, removedState, skinIdState, savedSignatureState, statusState, onMove) })
    }
    DropdownMenuItem(
     text={tableEditItemText()},
     onClick={menuOpen.value=false; tableMenuOpen.value=true}
    )
}

/**
 * In the vault, flush makes the editor report pending content before saveNote reads it. Outside
 * the vault, movePromptOpen is the folder dialog's flag, so no save happens here.
 */
private fun moveOrPrompt(
 privateVault:PrivateVault?,
 editor:OfflineEditor,
 menuOpen:MutableState<Boolean>,
 store:PreviewStore,
 account:String,
 routeNote:Note,
 folderState:MutableState<String>,
 titleState:MutableState<String>,
 removedState:MutableState<Boolean>,
 skinIdState:MutableState<String>,
 savedSignatureState:MutableState<String>,
 statusState:MutableState<String>,
 onMove:((Note)->Unit)?,
 movePromptOpen:MutableState<Boolean>) {
 menuOpen.value=false
 if(privateVault!=null) editor.flush{saveNote(privateVault, store,account,editor,routeNote,folderState,titleState,removedState,skinIdState,savedSignatureState,statusState,onMove)}
 else movePromptOpen.value=true
}

/**
 * Saves into the vault, then looks up the stored copy by id. If the save was skipped because the
 * empty note was never stored, nothing is found and onMove is not called.
 */
private fun saveNote(
 privateVault:PrivateVault,
 store:PreviewStore,
 account:String,
 editor:OfflineEditor,
 routeNote:Note,
 folderState:MutableState<String>,
 titleState:MutableState<String>,
 removedState:MutableState<Boolean>,
 skinIdState:MutableState<String>,
 savedSignatureState:MutableState<String>,
 statusState:MutableState<String>,
 onMove:((Note)->Unit)?) {
    saveEditorNote(store,account,editor,routeNote,privateVault,removedState,titleState,folderState,skinIdState,savedSignatureState,statusState)
    // The note handed on is the vault's own copy after the save, not the note the editor opened
    // with.
    val moved=privateVault.notes.firstOrNull{it.id==routeNote.id}
    if(moved!=null) onMove?.invoke(moved)
}

/**
 * privateVault is null at the only call site, so the save targets the store. The stored copy is
 * then looked up there and passed to onMove. A note that has never been stored produces no onMove
 * call.
 */
private fun saveAndMove(
 editor:OfflineEditor,
 menuOpen:MutableState<Boolean>,
 store:PreviewStore,
 account:String,
 routeNote:Note,
 privateVault:PrivateVault?,
 folderState:MutableState<String>,
 titleState:MutableState<String>,
 removedState:MutableState<Boolean>,
 skinIdState:MutableState<String>,
 savedSignatureState:MutableState<String>,
 statusState:MutableState<String>,
 onMove:(Note)->Unit) {
 menuOpen.value=false
 editor.flush {
     saveEditorNote(store,account,editor,routeNote,privateVault,removedState,titleState,folderState,skinIdState,savedSignatureState,statusState)
     store.notes.firstOrNull{it.id==routeNote.id}?.let{onMove(it)}
 }
}

/**
 * Both helpers use the editor's "find" command. One sends a JSON object with the text and a
 * "previous" direction, the other sends the plain text.
 */
private fun findPrevious(editor:OfflineEditor,findText:MutableState<String>) {editor.command("find",JSONObject().put("text",findText.value).put("direction","previous"))}
private fun findAgain(editor:OfflineEditor,findText:MutableState<String>) {editor.command("find",findText.value)}

/**
 * An image without an "align" field counts as left aligned, so the left option is highlighted in
 * that case.
 */
@Composable private fun RowScope.alignOption(label:String,image:JSONObject,align:String,color:Color) {
 Text(label,color=if(image.optString("align","left")==align) gold else color)
}

private fun setImageWidth(editor:OfflineEditor,percent:Int) {editor.command("imageWidth",percent)}
/**
 * deleteTable only raises the confirmation flag. Every other action is sent to the editor with no
 * argument.
 */
private fun runCommand(command:String,editor:OfflineEditor,deleteTableConfirm:MutableState<Boolean>) {
 if(command=="deleteTable") deleteTableConfirm.value=true
 else editor.command(command)
}

// Bottom-sheet content of the note editor: a header, then the format panel, the skin picker or the insert tools.
@Composable
private fun ColumnScope.NoteEditorSheet(
    editor:OfflineEditor,
    tabState:MutableState<String>, skinState:MutableState<String>,vault:PrivateVault?,store:PreviewStore,account:String,titleState:MutableState<String>,note:Note,folderState:MutableState<String>,onPrivateImage:((String,Boolean)->Unit)?,pickLauncher:ManagedActivityResultLauncher<String,Uri?>,context:Context,captureLauncher:ManagedActivityResultLauncher<Uri,Boolean>,removedState:MutableState<Boolean>,savedState:MutableState<String>,statusState:MutableState<String>,tableState:MutableState<Boolean>,cameraFileState:MutableState<File?>,drawState:MutableState<Boolean>,drawingState:MutableState<String?>){
  // The header title follows the tab, and the close button clears the tab, which closes the sheet
  // in NoteEditor. In the skins tab, sections take skins 0–6, 7–9 and 10 onward, laid out three
  // per row, with spacers filling short rows. For example, a four-skin section shows 3 + 1 plus
  // two spacers. The selected skin gets a 2 dp gold border, and tapping a tile sets it and closes
  // the sheet.
  val sheetTab=tabState.value; Row(Modifier.fillMaxWidth().padding(start=24.dp,end=12.dp,top=12.dp),verticalAlignment=Alignment.CenterVertically){Text(if(sheetTab=="format")"格式" else if(sheetTab=="skins")"笔记皮肤" else "添加",Modifier.weight(1f),fontSize=23.sp);Action(Icons.Outlined.Close,"关闭面板"){tabState.value=""}};
      // onMenuAction receives only the position in the insert-tool list, so the order 相册, 拍摄,
      // 涂鸦, 表格 is what maps to indices 0 to 3; reordering the list changes which action each tile
      // runs.
      if(sheetTab=="format")OfflineFormatPanel(editor)
      else if(sheetTab=="skins")Column(Modifier.heightIn(max=460.dp).verticalScroll(rememberScrollState()).padding(16.dp)) {listOf("基础色彩" to NoteSkins.all.take(7),"经典纸张" to NoteSkins.all.drop(7).take(3),"主题皮肤" to NoteSkins.all.drop(10)).forEach{(section,items)->Text(section,Modifier.padding(top=12.dp,bottom=8.dp),fontWeight=FontWeight.Medium);items.chunked(3).forEach{row->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){row.forEach{skin->Column(Modifier.weight(1f).padding(vertical=6.dp).clip(RoundedCornerShape(12.dp)).clickable{skinState.value=skin.id;tabState.value=""}){Box(Modifier.fillMaxWidth().height(88.dp).background(Color(skin.paper)).border(if(skin.id==skinState.value)2.dp else 1.dp,if(skin.id==skinState.value) gold else Color(0xFFDDDDDD),RoundedCornerShape(12.dp)),Alignment.TopStart){SkinPattern(skin,Modifier.matchParentSize());Text("启明\n记下此刻",Modifier.padding(12.dp),Color(AndroidColor.parseColor(skin.ink)),fontSize=15.sp)};Text(skin.title,Modifier.padding(7.dp),ink,fontSize=12.sp)}};repeat(3-row.size){Spacer(Modifier.weight(1f))}}}}}
      else Row(Modifier.fillMaxWidth().padding(16.dp),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){listOf("相册" to Icons.Outlined.Image,"拍摄" to Icons.Outlined.CameraAlt,"涂鸦" to Icons.Outlined.Brush,"表格" to Icons.Outlined.TableChart).forEachIndexed{i,(label,icon)->Column(Modifier.weight(1f).clickable{onMenuAction(i,vault,editor,pickLauncher,captureLauncher,context,this@Row,tabState,onPrivateImage,note,store,account,removedState,titleState,folderState,skinState,savedState,statusState,cameraFileState,drawingState,drawState,tableState)}.padding(vertical=22.dp),horizontalAlignment=Alignment.CenterHorizontally){Icon(icon,null,Modifier.size(27.dp));Text(label,Modifier.padding(top=12.dp),fontSize=14.sp)}}}
    // Gap below the sheet content.
    Spacer(Modifier.height(24.dp))
}

// The helpers that handle menu actions, drawing commits, title edits and note trashing.

private fun onMenuAction(
  index: Int,
  vault: PrivateVault?,
  editor: OfflineEditor,
  launcher: ManagedActivityResultLauncher<String, Uri?>,
  cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
  context: Context,
  scope: RowScope,
  sheetState: MutableState<String>,
  onPrivateImage: ((String, Boolean) -> Unit)?,
  note: Note,
  store: PreviewStore,
  account: String,
  removedState: MutableState<Boolean>,
  titleState: MutableState<String>,
  folderState: MutableState<String>,
  skinState: MutableState<String>,
  savedSignatureState: MutableState<String>,
  statusState: MutableState<String>,
  cameraFile: MutableState<File?>,
  drawingState: MutableState<String?>,
  showDrawing: MutableState<Boolean>,
  showTableDialog: MutableState<Boolean>,
) {
  // The sheet is closed for every index, including ones that match no branch.
  setText(sheetState, "")
  // The index is the tile's position in the insert list. Indices 2 and 3 only raise dialog flags,
  // which NoteEditor observes.
  when (index) {
    // Without a vault this opens the image picker. With a vault the editor is flushed before
    // saving, and onPrivateImage gets false (index 1 passes true).
    0 -> if (vault == null) launcher.launch("image/*") else editor.flush {
      saveEditorNote(store, account, editor, note, vault, removedState, titleState, folderState, skinState, savedSignatureState, statusState)
      onPrivateImage?.invoke(note.id, false)
    }
    1 -> if (vault == null) {
      // A new uuid.jpg under cache/camera is stored in cameraFile before launching, so the result
      // callback knows which file to import or delete. Any exception while building the URI or
      // launching shows a toast instead.
      val file = File(context.cacheDir, "camera").apply { mkdirs() }.let { File(it, "${UUID.randomUUID()}.jpg") }
      setFile(cameraFile, file)
      runCatching { cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file)) }
        .onFailure { Toast.makeText(context, "本设备没有可用相机", Toast.LENGTH_SHORT).show() }
    } else editor.flush {
      saveEditorNote(store, account, editor, note, vault, removedState, titleState, folderState, skinState, savedSignatureState, statusState)
      onPrivateImage?.invoke(note.id, true)
    }
    // Clearing drawingState first makes commitDrawing send "image" (a new drawing) instead of
    // "replaceDrawing".
    2 -> { drawingState.value = null; writeFlag(showDrawing, true) }
    // Opens TableInsertDialog, which starts at 3 by 3.
    3 -> writeFlag(showTableDialog, true)
  }
}

/**
 * mediaId and strokesJson come from DoodleEditor. Both are sent together, so a replaced drawing
 * gets its new media and new strokes at once.
 */
private fun commitDrawing(editor: OfflineEditor, drawingState: MutableState<String?>, showDrawing: MutableState<Boolean>, mediaId: String, strokesJson: String) {
  // A null drawingState means a new drawing ("image"); otherwise the existing drawing is replaced.
  // Both carry the same media and drawing fields.
  editor.command(if (drawingState.value == null) "image" else "replaceDrawing", JSONObject().put("media", mediaId).put("drawing", strokesJson))
  // Clearing the flag removes DoodleEditor. drawingState keeps its value until the drawing tile or
  // the edit button sets it again.
  writeFlag(showDrawing, false)
}

/**
 * Stores the new title, then ends editing, in that order.
 */
private fun commitTitle(value: String, title: MutableState<String>, editing: MutableState<Boolean>) {
  setText(title, value)
  writeFlag(editing, false)
}

/**
 * The flag is raised before anything else, so saves from disposal, ON_STOP or the autosave become
 * no-ops. Outside the vault the id is trashed in the store. Inside, the stored copy is found and
 * trashed, and a note the vault does not hold is left alone.
 */
private fun trashNote(vault: PrivateVault?, store: PreviewStore, note: Note, editor: OfflineEditor, onBack: () -> Unit, isDeleting: MutableState<Boolean>) {
  writeFlag(isDeleting, true)
  if (vault == null) store.trashNotes(setOf(note.id)) else vault.notes.firstOrNull { it.id == note.id }?.let(vault::trash)
  editor.hideKeyboard()
  onBack()
}

/**
 * The counts are remembered inside the dialog, so they start at 3 by 3 each time it opens.
 */
@Composable
private fun TableInsertDialog(
    onClose: () -> Unit,
    onSave: (Int, Int) -> Unit,
) {
    // Clamped to 1–10 by the buttons. At 10, + computes minOf(11, 10) = 10, and at 1, − computes
    // maxOf(0, 1) = 1.
    val rows = remember { mutableIntStateOf(3) }
    val cols = remember { mutableIntStateOf(3) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSave(rowCount(rows), colCount(cols)) }) { Text("插入") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("取消") }
        },
        title = { Text("插入表格") },
        text = {
            Column {
                // Rebuilt with the current counts on each recomposition. Index 0 is rows and index
                // 1 is columns, which is how the buttons choose the state to change.
                listOf("行" to rowCount(rows), "列" to colCount(cols)).forEachIndexed { index, pair ->
                    val (label, count) = pair
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${label}数", modifier = Modifier.weight(1f))
                        // Row and column counts are kept between 1 and 10.
                        TextButton(onClick = {
                            if (index == 0) setInt(rows, maxOf(rowCount(rows) - 1, 1))
                            else setInt(cols, maxOf(colCount(cols) - 1, 1))
                        }) { Text("-") }
                        // Shows the count captured in the pair on this recomposition.
                        Text("$count")
                        TextButton(onClick = {
                            if (index == 0) setInt(rows, minOf(rowCount(rows) + 1, 10))
                            else setInt(cols, minOf(colCount(cols) + 1, 10))
                        }) { Text("+") }
                    }
                }
                // Hint text under the counters.
                Text("插入后点击单元格编辑，底部可增加或删除行列。", fontSize = 12.sp, color = muted)
            }
        },
    )
}

/**
 * Both read the int of the state given. Which count is read depends only on the argument.
 */
private fun rowCount(state: MutableIntState): Int = state.intValue
private fun colCount(state: MutableIntState): Int = state.intValue

// This part of the file holds the OfflineFormatPanel composable, which lays out the
// formatting toolbar: headings, inline styles, font sizes, lists, alignment and colours.
@Composable
private fun OfflineFormatPanel(
    editor: OfflineEditor,
) {
    // The state objects are kept as well as the delegated vars, because sizeSelected and
    // commandText take the MutableState itself and can write it from outside this composable.
    val menuOpenState = remember { mutableStateOf(false) }
    // The delegated var serves the local click handler. sizeSelected closes the menu through
    // menuOpenState.
    var menuOpen by menuOpenState
    val selectedToolState = remember { mutableStateOf("") }
    // Holds "highlight", "color" or empty. It chooses which palette is shown and is also the
    // command name the swatches send.
    var selectedTool by selectedToolState
    Column(
        Modifier.padding(horizontal = 16.dp),
    ) {
        // Scrolls sideways so all five heading labels fit on narrow screens.
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            // The position in this list is the value passed to applyHeading. Reordering or
            // inserting labels changes which level each button applies.
            listOf("标题", "副标题", "小标题", "正文", "注释").forEachIndexed { index, label ->
                TextButton(
                    onClick = { applyHeading(editor, index) },
                ) {
                    // The first label is drawn larger than the others.
                    formatLabel(label, index)
                }
            }
        }
        // Four style buttons plus the size box, each weighted 1, so the row splits into five equal
        // cells.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The first value of each pair is the glyph on the button and also picks its styling
            // below. The second is the key handed to commandPair.
            listOf("B" to "bold", "I" to "italic", "U" to "underline", "S" to "strike").forEach {
                // The tap sends the second value of the pair, for example "bold", as a command
                // with no argument.
                TextButton(
                    onClick = { commandPair(editor, it) },
                    modifier = Modifier.weight(1f).background(NotesBg, RoundedCornerShape(9.dp)),
                ) {
                    Text(
                        it.first,
                        color = Ink,
                        fontSize = 23.sp,
                        fontStyle = if (it.first == "I") FontStyle.Italic else FontStyle.Normal,
                        fontWeight = if (it.first == "B") FontWeight.Bold else FontWeight.Normal,
                        textDecoration = when (it.first) {
                            "U" -> TextDecoration.Underline
                            "S" -> TextDecoration.LineThrough
                            else -> TextDecoration.None
                        },
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                TextButton(
                    onClick = { menuOpen = true },
                    Modifier.fillMaxWidth().background(NotesBg, RoundedCornerShape(9.dp)),
                ) {
                    // The fallback "18px" is used only when the state or its "active" object is
                    // missing. If "active" has no fontSize, optString returns an empty string and
                    // the label is just "⌄". For example, "24px" shows as "24⌄".
                    val size = editor.state?.optJSONObject("active")?.optString("fontSize") ?: "18px"
                    Text(size.removeSuffix("px") + "⌄", color = Ink)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // These integers are passed straight to sizeSelected. Any size not listed
                    // here cannot be picked.
                    listOf(10, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48).forEach {
                        DropdownMenuItem(
                            text = { Text(it.toString()) },
                            onClick = { sizeSelected(editor, it, menuOpenState) },
                        )
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Each icon is paired with its command key. The key also chooses the accessibility
            // label below.
            listOf(
                Icons.Outlined.FormatListBulleted to "bullet",
                Icons.Outlined.FormatListNumbered to "number",
                Icons.Outlined.FormatIndentIncrease to "indent",
                Icons.Outlined.FormatIndentDecrease to "outdent",
            ).forEach {
                // The else branch covers "outdent", so a new key added to the list would also be
                // labelled as decrease indent.
                Action(
                    it.first,
                    when (it.second) {
                        "bullet" -> "无序列表"
                        "number" -> "有序列表"
                        "indent" -> "增加缩进"
                        else -> "减少缩进"
                    },
                ) { commandPair(editor, it) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            listOf(
                Icons.Outlined.FormatAlignLeft to "left",
                Icons.Outlined.FormatAlignCenter to "center",
                Icons.Outlined.FormatAlignRight to "right",
            ).forEach {
                // Sends "align" with the key as its argument. The content description is the key
                // plus the suffix, for example "left对齐".
                Action(it.first, it.second + "对齐") { alignPair(editor, it) }
            }
            // Tapping the active tool again turns it off. Tapping the other tool switches to that
            // tool's palette.
            IconButton(
                onClick = { selectedTool = if (selectedTool == "highlight") "" else "highlight" },
                modifier = Modifier.semantics { contentDescription = "荧光笔颜色" },
            ) { Icon(Icons.Outlined.FormatColorFill, null) }
            IconButton(
                onClick = { selectedTool = if (selectedTool == "color") "" else "color" },
                modifier = Modifier.semantics { contentDescription = "文字颜色" },
            ) { Text("A", fontWeight = FontWeight.Bold, fontSize = 28.sp) }
        }
        // The palette and its caption appear only while a tool is selected.
        if (selectedTool.isNotEmpty()) {
            Text(
                if (selectedTool == "highlight") "荧光笔颜色" else "文字颜色",
                Modifier.padding(top = 10.dp),
                color = Muted,
                fontSize = 13.sp,
            )
            Row(
                Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Five highlight colours or six text colours, as hex strings parsed by Android's
                // Color.
                val colors = if (selectedTool == "highlight") {
                    listOf("#ffe36e", "#ffb6cf", "#b9edbf", "#a6ddff", "#d6b9ff")
                } else {
                    listOf("#171717", "#d74738", "#cb5f2a", "#4b795a", "#387eb8", "#8063a8")
                }
                // A swatch sends the selected tool as the command and its hex string as the
                // argument, for example "highlight" with "#ffe36e". The palette stays open
                // afterwards.
                colors.forEach {
                    Box(
                        Modifier.size(35.dp)
                            .background(Color(android.graphics.Color.parseColor(it)), CircleShape)
                            .clickable { commandText(editor, it, selectedToolState) },
                    )
                }
            }
        }
        // Usage hint at the bottom of the format panel.
        Text(
            "格式应用于选区；没有选区时作用于后续输入。标题与列表作用于当前段落。",
            Modifier.padding(12.dp),
            color = Muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Small accessors over state holders. Helpers take the holder rather than a value, so reads and
 * writes reach the state NoteEditor remembered.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun setInt(state: MutableIntState, value: Int) { state.intValue = value }
private fun setFile(state: MutableState<File?>, value: File) { state.value = value }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Level 0 is drawn at 23 sp and every other level at 18 sp.
 */
@Composable
private fun RowScope.formatLabel(text: String, level: Int) = Text(
    text, color = ink,
    fontSize = if (level == 0) 23.sp else 18.sp
)

/**
 * Sends the size as a bare int, for example 24, then closes the size menu through its holder.
 */
private fun sizeSelected(editor: OfflineEditor, code: Int, expanded: MutableState<Boolean>) {
    editor.command("size", code)
    expanded.value = false
}

/**
 * The argument is always index + 1. Index 0 gives heading 1, 1 gives heading 2 and 2 gives heading
 * 3. Index 3 gives body with 4, and index 4 gives comment with 5.
 */
private fun applyHeading(editor: OfflineEditor, index: Int) {
    val command = when { index < 3 -> "heading"; index == 3 -> "body"; else -> "comment" }
    editor.command(command, index + 1)
}

/**
 * Only the command key is sent, with no argument.
 */
private fun commandPair(editor: OfflineEditor, pair: Pair<*, String>) = editor.command(pair.second)

/**
 * The state's value, the selected tool, becomes the command, and the second parameter becomes its
 * argument.
 */
private fun commandText(editor: OfflineEditor, command: String, text: MutableState<String>) {
    editor.command(text.value, command)
}

/**
 * Only the pair's string is sent, and the first value is ignored.
 */
private fun alignPair(editor: OfflineEditor, pair: Pair<*, String>) = editor.command("align", pair.second)

/**
 * Paints the skin's background pattern in accent colour, sized to the modifier. It is used behind
 * the editor and in each skins-sheet tile.
 */
@Composable
private fun SkinPattern(skin: NoteSkin, modifier: Modifier) {
    val context = LocalContext.current
    // The dinosaur bitmap is decoded from assets only for that pattern, and once per pattern
    // value. Other patterns get null.
    val dinosaur = remember(skin.pattern) {
        if (skin.pattern == "dinosaur") BitmapFactory.decodeStream(context.assets.open("editor/dinosaur-v1.png")).asImageBitmap() else null
    }
    // The remaining patterns place eight marks at x = 8 + (i·37 mod 83) percent and y = 15 + (i·23
    // mod 73) percent. For i = 0 that is 8%, 15%; i = 1 gives 45%, 38%; i = 2 gives 82%, 61%.
    // rays, rain and waves draw 28×48 px diagonal strokes, leaves and flowers draw 24×46 ovals,
    // and other patterns draw circles of radius 4 for stars and snow and 28 otherwise.
    Canvas(modifier) {
        // Ruled patterns (grid, lines, dots) use 30% alpha and every other pattern uses 18%.
        val color = Color(android.graphics.Color.parseColor(skin.accent)).copy(if (skin.pattern in listOf("grid", "lines", "dots")) .30f else .18f)
        // Canvas size in pixels. The spacings below are pixel values, not dp.
        val w = size.width; val h = size.height
        // grid draws both axes every 30 px up to the longer side. lines and journal rule from y =
        // 40 every 36 px, and dots use a 28 px lattice starting at 16. dinosaur fills the width,
        // keeps the aspect ratio and sits at the bottom at 55% alpha: a 540×300 bitmap on a 1080
        // px width is drawn 600 px tall at h − 600. An empty pattern draws nothing.
        when (skin.pattern) {
            "grid" -> { var x = 0f; while (x < max(w,h)) { drawLine(color, Offset(x,0f), Offset(x,h), 1f); drawLine(color, Offset(0f,x), Offset(w,x), 1f); x += 30f } }
            "lines", "journal" -> { var y = 40f; while (y < h) { drawLine(color, Offset(0f,y), Offset(w,y), 1f); y += 36f } }
            "dots" -> { var x = 16f; while (x < w) { var y = 16f; while (y < h) { drawCircle(color, 1.8f, Offset(x,y)); y += 28f }; x += 28f } }
            "dinosaur" -> dinosaur?.let { val dw = w.toInt(); val dh = (dw.toFloat() * it.height / it.width).toInt(); drawImage(it, dstOffset = IntOffset(0, (h - dh).toInt()), dstSize = IntSize(dw, dh), alpha = .55f) }
            "" -> {}
            "rays", "rain", "waves" -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawLine(color, Offset(x,y), Offset(x + 28f, y + 48f), 4f) }
            "leaves", "flowers" -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawOval(color, Offset(x,y), Size(24f, 46f)) }
            else -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawCircle(color, if (skin.pattern == "stars" || skin.pattern == "snow") 4f else 28f, Offset(x,y)) }
        }
    }
}

/**
 * Plain readers and setters over state holders, used by the save and close helpers below.
 */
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

/**
 * The one write path for notes. It reads the current title, folder and skin from the holders and
 * the body from editor.state, then stops early on several checks. Only then is a copy of
 * fallbackNote with a fresh timestamp written to the vault or the store. Success records the
 * signature and the saved status. Any exception, including the size limit, sets the failure status
 * and keeps the old signature.
 */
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
    // Nothing is written after trashing, or once the store's account differs from the one captured
    // when the note opened.
    if (isSaveBlocked(saveBlockedState) || store.account != account) return
    // Without a reported editor state there is no body to store.
    val payload = editor.state ?: return
    val draft = readTitle(draftState)
    val folder = readFolder(folderState)
    val skin = readSkin(skinState)
    // An unchanged body with title, folder and skin still equal to the opened note needs no write,
    // unless an earlier save stored something else.
    if (readSavedSignature(lastSavedState).isEmpty() &&
        !payload.optBoolean("changed") &&
        draft == fallbackNote.title &&
        folder == fallbackNote.folder &&
        skin == fallbackNote.skin
    ) return
    // The same schema-3 shape the editor was opened with: schemaVersion, doc and media.
    val blocks = JSONObject()
        .put("schemaVersion", 3)
        .put("doc", payload.getJSONObject("doc"))
        .put("media", payload.getJSONArray("media"))
    // The fields are joined with a NUL separator so that different splits cannot collide; ("ab",
    // "c") and ("a", "bc") give different strings. The blocks JSON is included through toString.
    val signature = listOf(draft, folder, skin, blocks)
        .joinToString("\u0000") { it.toString() }
    // Nothing changed since the last successful save.
    if (signature == readSavedSignature(lastSavedState)) return
    // An empty note that was never stored is not written.
    if (draft.isBlank() &&
        payload.optString("text").isBlank() &&
        payload.getJSONArray("media").length() == 0 &&
        (vaultAtStart?.notes ?: store.notes).none { it.id == fallbackNote.id }
    ) return
    // Everything that can throw is inside runCatching, so a failed write leaves lastSavedState
    // unchanged. The next trigger then tries again.
    runCatching {
        val saved = fallbackNote.copy(
            title = draft,
            html = payload.optString("html"),
            folder = folder,
            blocks = blocks.toString(),
            updated = LocalDateTime.now().toString(),
            skin = skin
        )
        // 1 shl 20 is 1,048,576 bytes, measured on the note's JSON encoded as UTF-8. A
        // 1,200,000-byte note fails require, and the failure status is shown.
        require(saved.json().toString().toByteArray().size <= 1 shl 20) { "笔记超过1MiB，请拆分" }
        // vaultAtStart decides the target, so a note opened from the vault never goes to the store
        // here.
        if (vaultAtStart != null) vaultAtStart.save(saved) else store.saveNote(saved)
        // The signature is recorded only after the write returns.
        setText(lastSavedState, signature)
        setText(statusState, "已保存到本机")
    }.onFailure { setText(statusState, "保存失败，请勿退出") }
}

/**
 * Counts every change and marks the status as saving when the payload says "changed". Inside an
 * unlocked vault, it saves at once instead of waiting for the debounce.
 */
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
    setInt(counter, readCounter(counter) + 1)
    if (payload.optBoolean("changed")) setText(statusState, "保存中…")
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

/**
 * Sends the skin's JSON form to the editor.
 */
private fun applyTheme(editor: OfflineEditor, skin: NoteSkin) {
    editor.theme(skin.json())
}

/**
 * Guarded by closingState so repeated taps close only once. After the flush and save, the exact
 * failure text from saveEditorNote keeps the editor open and clears the flag so the user can try
 * again. Any other status dismisses.
 */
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
    if (isClosing(closingState)) return
    setClosing(closingState, true)
    // force = true clears focus even from a focused field that would otherwise keep it.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    editor.hideKeyboard()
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
        // Depends on saveEditorNote writing exactly this failure string. Changing either text
        // breaks the check.
        if (readStatus(statusState) == "保存失败，请勿退出") setClosing(closingState, false) else onDismiss()
    }
}

/**
 * Hides both keyboards before setting the panel, the same order as open() in NoteEditor.
 */
private fun openEditor(
    keyboardController: SoftwareKeyboardController?,
    editor: OfflineEditor,
    panelState: MutableState<String>,
    mode: String
) {
    keyboardController?.hide()
    editor.hideKeyboard()
    setText(panelState, mode)
}

/**
 * Saves without a flush, so only content the editor has already reported is written. The editor
 * keyboard is hidden afterwards.
 */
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

/**
 * Lets the editor report pending content first, then saves inside the flush callback.
 */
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

/**
 * Calls the callback on ON_PAUSE, reading it from the State at event time, so the latest callback
 * runs. Returns the disposal that unregisters the observer.
 */
private fun DisposableEffectScope.observePauseEffect(
    lifecycleOwner: LifecycleOwner,
    onPauseState: State<() -> Unit>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) readCallback(onPauseState)()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * The account is checked before the import and again before inserting, so an account switch during
 * the copy inserts nothing. The panel closes only on success. A failure shows the exception
 * message or a default text.
 */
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
        if (store.account != account) return@launch
        runCatching { withContext(Dispatchers.IO) { importImageFromUri(context, uri, store) } }
            .onSuccess {
                if (store.account == account) editor.command("image", JSONObject().put("media", it))
                setText(panelState, "")
            }
            .onFailure {
                Toast.makeText(context, it.message ?: "图片添加失败", Toast.LENGTH_SHORT).show()
            }
    }
}

/**
 * An icon button whose label is its content description; shared with PrivateSpace.
 */
@Composable
internal fun Action(icon: ImageVector, label: String, tint: Color = Ink, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button keeps its tint at 30% alpha rather than switching to another colour.
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, label, tint = if (enabled) tint else tint.copy(alpha = 0.3f))
    }
}
