package com.drabevan.notes.feature

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteSkins
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    val controller = LocalSoftwareKeyboardController.current
    // Parsed once per note id. Malformed JSON or any schemaVersion other than 3 yields null, so
    // the editor starts without a native document.
    val nativeDocument = remember(initial.id) {
        runCatching {
            JSONObject(initial.blocks).takeIf { it.optInt("schemaVersion") == 3 }
        }.getOrNull()
    }
    // Keyed on the note id, so opening another note builds a fresh editor, and the effects keyed
    // on editor re-register.
    val editor = remember(initial.id) { OfflineEditor(context, store, nativeDocument, privateVault) }
    val scope = rememberCoroutineScope()
    // Account is read once per note, so the autosave, image copies and writes for this note all
    // target the same account.
    val account = remember(initial.id) { store.account }
    var title by remember(initial.id) { mutableStateOf(initial.title) }
    var folder by remember(initial.id) { mutableStateOf(initial.folder) }
    var skinId by remember(initial.id) { mutableStateOf(initial.skin) }
    // Bumped on every editor change; restarts the autosave delay.
    var revision by remember { mutableIntStateOf(0) }
    // Bottom sheet kind ("format" or "add"); empty when closed.
    var sheet by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var findOpen by remember { mutableStateOf(false) }
    var findQuery by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("已保存到本机") }
    var leaving by remember { mutableStateOf(false) }
    var removed by remember { mutableStateOf(false) }
    var tableOpen by remember { mutableStateOf(false) }
    var drawingOpen by remember { mutableStateOf(false) }
    var drawing by remember { mutableStateOf<String?>(null) }
    var deleteOpen by remember { mutableStateOf(false) }
    var deleteTableOpen by remember { mutableStateOf(false) }
    var folderOpen by remember { mutableStateOf(false) }
    var shareOpen by remember { mutableStateOf(false) }
    var savedSignature by remember { mutableStateOf("") }
    val skin = NoteSkins.find(skinId)
    // parseColor throws IllegalArgumentException if the skin's ink string is not a color it can
    // parse.
    val ink = Color(android.graphics.Color.parseColor(skin.ink))

    // Every save path ends here: autosave, flush flags, ON_STOP, vault lock and dispose.
    fun save() {
        // Once the note is deleted, no later trigger (dispose, ON_STOP, pending autosave) may
        // write it back.
        if (removed) return
        val state = editor.state
        // With no editor state yet, the stored blocks are kept unchanged. getJSONObject and
        // getJSONArray throw if the state lacks "doc" or "media".
        val blocks = state?.let {
            JSONObject().put("schemaVersion", 3).put("doc", it.getJSONObject("doc"))
                .put("media", it.getJSONArray("media")).toString()
        } ?: initial.blocks
        val snapshot = initial.copy(title = title, folder = folder, blocks = blocks, skin = skinId)
        // The copy's toString covers title, folder, blocks and skin, so an unchanged note skips
        // the write. The signature starts empty, so the first save after opening always writes.
        val signature = snapshot.toString()
        if (signature == savedSignature) return
        // Vault notes go only to the vault, never to the plain store. On failure the signature is
        // kept, so the next trigger retries the write.
        val ok = privateVault?.write(snapshot.id, snapshot) ?: store.write(account, snapshot)
        if (ok) {
            savedSignature = signature
            status = "已保存到本机"
        } else status = "保存失败"
    }

    fun close() {
        // Set first so the debounced autosave below stops scheduling saves once leaving has begun.
        leaving = true
        manager.clearFocus()
        controller?.hide()
        // The editor flushes its pending content before save, so the last keystrokes are in the
        // write that precedes onClose.
        editor.flush {
            save()
            onClose()
        }
    }

    fun open(kind: String) {
        // Two keyboards are hidden: the Compose one for the title and the editor view's own.
        controller?.hide()
        editor.hideKeyboard()
        sheet = kind
    }

    fun addUri(uri: Uri) {
        sheet = ""
        scope.launch {
            // The copy runs off the main thread. A null result inserts nothing, and the insert
            // runs back on the composition's scope.
            val image = withContext(Dispatchers.Default) {
                store.copyImageFromUriForSourceMode(account, context, uri)
            }
            image?.let { copied -> editor.insertNativeImage(copied, false, false) }
        }
    }

    // Reassigned on every recomposition so the callback sees current state. A change flagged
    // "flush" saves at once instead of after the delay.
    editor.onChange = { change ->
        revision++
        if (change.optBoolean("flush")) save()
    }
    // onReady themes the editor when it first loads. The effect keyed on skinId re-themes it on
    // later skin changes.
    editor.onReady = {
        editor.theme(skin.json())
    }
    // Any change to these keys cancels the pending run, so a save lands 350 ms after the last
    // edit. For example, typing every 200 ms saves only once typing stops.
    LaunchedEffect(revision, title, folder, skinId) {
        if (leaving) return@LaunchedEffect
        delay(350)
        save()
    }
    LaunchedEffect(skinId) {
        editor.theme(skin.json())
    }
    DisposableEffect(editor) {
        onDispose {
            // Saves when the editor leaves composition, for example on navigation, even without
            // close().
            save()
        }
    }
    // beginEdit and endEdit stay paired per note id. The before-lock hook saves the note before
    // the vault locks.
    DisposableEffect(privateVault, editor) {
        if (privateVault != null) {
            privateVault.beginEdit(initial.id)
            privateVault.setBeforeLock {
                save()
            }
        }
        onDispose { privateVault?.endEdit(initial.id) }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per owner and editor. This keeps it calling the latest save
    // closure instead of the one from its first composition.
    val saveOnStop by rememberUpdatedState<() -> Unit>({ save() })
    DisposableEffect(lifecycleOwner, editor) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) saveOnStop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    BackHandler {
        // Back first dismisses an open sheet and only closes the note when no sheet is showing.
        if (sheet.isNotEmpty()) {
            sheet = ""
        } else {
            close()
        }
    }
    // Remembered across the camera round trip so the result callback knows which file was written.
    // A cancelled shot deletes it.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addUri(uri)
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = cameraFile
        if (file != null) {
            if (saved) {
                // The authority must match the one used to launch the camera and the app's
                // FileProvider declaration.
                val imageUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                addUri(imageUri)
            } else {
                file.delete()
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color(skin.paper))) {
        SkinPattern(skin, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            Box(Modifier.fillMaxWidth().height(56.dp)) {
                Action(Icons.Outlined.ArrowBack, "返回笔记", ink, onClick = { close() })
                Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                    Action(Icons.Outlined.Undo, "撤销", ink, editor.canUndo) { editor.command("undo") }
                    Action(Icons.Outlined.Redo, "重做", ink, editor.canRedo) { editor.command("redo") }
                }
                Row(Modifier.align(Alignment.CenterEnd)) {
                    // Vault notes offer no share action. Otherwise the share dialog opens only
                    // after the flush and save.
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
                            DropdownMenuItem(
                                text = { Text("移动到文件夹") },
                                onClick = {
                                    menuOpen = false
                                    folderOpen = true
                                }
                            )
                            // Only plain notes with a handler can move to the private space.
                            // Saving first stores the latest content before the handoff.
                            if (onMovePrivate != null && privateVault == null) {
                                DropdownMenuItem(
                                    text = { Text("移到私密空间") },
                                    onClick = {
                                        menuOpen = false
                                        editor.flush {
                                            save()
                                            onMovePrivate(initial.copy(title = title, folder = folder, skin = skinId))
                                        }
                                    }
                                )
                            }
                            DropdownMenuItem(
                                text = { Text("删除笔记") },
                                onClick = {
                                    menuOpen = false
                                    deleteOpen = true
                                }
                            )
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
                Text(folder, Modifier.weight(1f), color = Muted, fontSize = 11.sp)
                Text(status, color = Muted, fontSize = 10.sp)
            }
            if (findOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(
                        value = findQuery,
                        onValueChange = { findQuery = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("查找") },
                        singleLine = true
                    )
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
                    // The blank check matters: indexOf with an empty query returns start forever,
                    // so the loop would never end.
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
                            // The search resumes after the match, so matches never overlap. "aa"
                            // in "aaaa" is highlighted at 0 and 2, and in "aaa" only once.
                            start = index + findQuery.length
                        }
                    }
                    // Only styles are added and no characters change, so the identity offset
                    // mapping keeps the cursor positions right.
                    TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
                }
            )
            AndroidView(
                factory = { editor.create() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
            // The image toolbar shows only while the editor state holds an "image" object.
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
                    // isNull is also true for a missing key, so the button needs a present,
                    // non-null drawing.
                    if (!image.isNull("drawing")) {
                        TextButton({
                            drawing = image.optString("drawing")
                            drawingOpen = true
                        }) { Text("编辑涂鸦", color = ink) }
                    }
                    TextButton({ editor.command("deleteImage") }) { Text("删除图片") }
                }
            }
            if (editor.inTable) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                listOf(
                    "加行" to "addRowAfter",
                    "加列" to "addColumnAfter",
                    "删行" to "deleteRow",
                    "删列" to "deleteColumn",
                    "删除表格" to "deleteTable"
                ).forEach { (label, action) ->
                    TextButton({
                        // Table deletion goes through the confirmation dialog. The other actions
                        // run immediately.
                        if (action == "deleteTable") deleteTableOpen = true else editor.command(action)
                    }) { Text(label, color = ink) }
                }
            }
            HorizontalDivider(color = Muted.copy(alpha = 0.15f))
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // A null state or a missing flag counts as no task list.
                val taskList = editor.state?.optJSONObject("active")?.optBoolean("taskList") == true
                Action(Icons.Outlined.CheckCircle, "切换清单", if (taskList) Gold else ink) { editor.command("check") }
                TextButton({ open("format") }) { Text("Aa", color = ink, fontSize = 23.sp) }
                Action(Icons.Outlined.Add, "添加内容", ink) { open("add") }
            }
        }
    }

    if (sheet.isNotEmpty()) {
        ModalBottomSheet(onDismissRequest = { sheet = "" }, containerColor = Color.White) {
            if (sheet == "add") {
                TextButton({ galleryLauncher.launch("image/*") }) { Text("图片") }
                TextButton({
                    // The millisecond timestamp gives each shot its own cache file.
                    val file = File(context.cacheDir, "camera-${System.currentTimeMillis()}.jpg")
                    cameraFile = file
                    cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
                }) { Text("拍照") }
                TextButton({ sheet = ""; tableOpen = true }) { Text("表格") }
                TextButton({ sheet = ""; drawing = null; drawingOpen = true }) { Text("涂鸦") }
            } else {
                listOf("加粗" to "bold", "斜体" to "italic", "删除线" to "strike").forEach { (label, name) ->
                    TextButton({ editor.command(name) }) { Text(label) }
                }
            }
        }
    }
    if (tableOpen) TableInsertDialog({ tableOpen = false }) { rows, cols ->
        editor.command("table", JSONObject().put("rows", rows).put("cols", cols)); tableOpen = false
    }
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
    if (drawingOpen) DoodleEditor(store, { drawingOpen = false }, drawing, privateVault) { data, preview ->
        editor.command(
            if (drawing == null) "insertDrawing" else "updateDrawing",
            JSONObject().put("drawing", data).put("preview", preview)
        )
        drawingOpen = false
    }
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
    if (deleteOpen) AlertDialog(
        onDismissRequest = { deleteOpen = false },
        confirmButton = {
            TextButton({
                // Set before delete and onClose so the dispose and ON_STOP saves become no-ops
                // instead of recreating the note.
                removed = true
                editor.hideKeyboard()
                if (privateVault != null) privateVault.delete(initial.id) else store.delete(initial.id)
                onClose()
            }) { Text("删除") }
        },
        dismissButton = { TextButton({ deleteOpen = false }) { Text("取消") } },
        title = { Text("删除笔记") },
        text = { Text("删除后无法恢复。") }
    )
    if (shareOpen) {
        // Builds the same blocks as save() but writes nothing, and it is rebuilt on each
        // recomposition while the dialog is open.
        val state = editor.state
        val blocks = state?.let {
            JSONObject().put("schemaVersion", 3).put("doc", it.getJSONObject("doc"))
                .put("media", it.getJSONArray("media")).toString()
        } ?: initial.blocks
        val currentNote = initial.copy(title = title, folder = folder, blocks = blocks, skin = skinId)
        ShareNoteDialog(currentNote, editor, store) { shareOpen = false }
    }
}
