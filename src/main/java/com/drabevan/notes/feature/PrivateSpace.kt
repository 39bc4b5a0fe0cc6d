/*
 * Shows a private, password-locked notes space that runs on one vault object, obtained per
 * account, with the locked screen and the note list chosen by whether that vault is unlocked. A
 * `mode` string drives the locked screen through loading, login, setup, unlock, reset and error.
 * The first refresh sets `mode`, and the unlock button or fingerprint then unlocks the vault. A
 * change emitted by the vault flips the screen to the list, editor and dialogs. Every exit goes
 * through `close`, which locks the vault and clears typed secrets before calling `onExit`.
 */
package com.drabevan.notes.feature

import android.os.CancellationSignal
import android.text.Html
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateAuthFailure
import com.drabevan.notes.core.PrivateBiometrics
import com.drabevan.notes.core.PrivateVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent used for buttons, icons, the spinner and the floating button here; unlike the background
 * it is not private to this file.
 */
val PrivateAccent = Color(0xFF78638F)

private val PrivateBackground = Color(0xFFF3F0F6)

/**
 * `moving`, when given, is handed to the vault after each unlock. `onExit` receives 0 from back,
 * lock and the notes tab, and 1 from the message-board tab. `onPrivateImage` is passed straight to
 * the editor.
 */
@Composable
fun PrivateSpace(store: PreviewStore, moving: Note? = null, onExit: (Int) -> Unit, onLogin: () -> Unit, onPrivateImage: (String, Boolean) -> Unit) {
    // Keyed on the account, so switching accounts gets a new vault object while the same account
    // keeps the remembered one across recompositions.
    val cloud = remember(store.account) { PrivateVault.get(store) }
    val revision by cloud.changes.collectAsState()
    // The unlocked flag is read again only when the change counter emits, so an unlock or lock
    // that emits no change leaves this screen on its old view.
    val isUnlocked = remember(revision) { cloud.unlocked }
    val activity = checkNotNull(LocalActivity.current)
    val scope = rememberCoroutineScope()
    // One of "loading", "login", "setup", "unlock", "reset" or "error"; any other value renders
    // like "unlock".
    var mode by remember { mutableStateOf("loading") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var accountPassword by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf("") }
    // The editor, trash, delete and biometric values are kept as State holders as well as
    // delegates, so the holders can be handed to list rows and the dispose helper, which can read
    // or write the same state.
    val editingState = remember { mutableStateOf<Note?>(null) }; var editing by editingState
    var search by remember { mutableStateOf("") }
    val trashState = remember { mutableStateOf(false) }; var trash by trashState
    var moveOut by remember { mutableStateOf<Note?>(null) }
    val deleteState = remember { mutableStateOf<Note?>(null) }; var delete by deleteState
    val biometricState = remember { mutableStateOf<CancellationSignal?>(null) }; var biometricAuth by biometricState
    val keyboard = LocalSoftwareKeyboardController.current
    // Locks before `onExit`, and wipes all three password fields and the open editor, so returning
    // to this screen never finds the vault open or old input filled in.
    fun close(next: Int) { cloud.lock(); password = ""; confirm = ""; accountPassword = ""; editing = null; onExit(next) }
    // The first back press only leaves the editor; with no editor open it exits like the back
    // arrow.
    BackHandler { if (editing != null) editing = null else close(0) }
    // Keep private content out of screenshots and the recents preview while the space shows
    DisposableEffect(Unit) { activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); onDispose { PrivateSpaceDisposable(cloud, biometricState).dispose(); activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } }
    // refreshVault returning true means a vault already exists, so mode goes to unlock; false means
    // mode goes to setup. If the sync fails but the vault is enabled locally, unlocking with the
    // local password stays possible offline. Otherwise the error screen offers a retry. busy is
    // cleared on both paths.
    fun refresh() { scope.launch { busy = true; runCatching { withContext(Dispatchers.IO) { refreshVault(cloud) } }.onSuccess { mode = if (it) "unlock" else "setup" }.onFailure {
        mode = if (cloud.enabled()) "unlock" else "error"
        info = if (cloud.enabled()) "当前离线，可使用本机私密密码" else (it.message ?: "暂时无法连接，请重试")
    }; busy = false } }
    // A guest account skips the network entirely and asks for login; any other account starts the
    // refresh.
    LaunchedEffect(Unit) { if (store.account == "guest") mode = "login" else refresh() }
    // Also runs once on entry with false and does nothing then. On unlock it clears the entered
    // passwords and search before handing `moving` to the vault. A failure there only shows a
    // message, and the space stays unlocked.
    LaunchedEffect(isUnlocked) { if (isUnlocked) { password = ""; confirm = ""; accountPassword = ""; search = ""
        runCatching { withContext(Dispatchers.IO) { moveNoteIntoVault(moving, cloud) } }.onFailure { info = "已保留本机内容，联网后同步：${it.message ?: "暂未连接"}" }
    } }
    // The editor needs both a target and an unlocked vault. If the vault locks while a note is
    // open, `editing` stays set but the locked screen shows instead. The editor's move-out
    // callback sets `moveOut`, which opens the dialog at the end.
    if (isUnlocked && editing != null) NoteEditor(editing!!, store, { editing = null }, cloud, { moveOut = it }, onPrivateImage)
    else Column(Modifier.fillMaxSize().background(PrivateBackground).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().height(58.dp), verticalAlignment = Alignment.CenterVertically) {
            Action(Icons.Outlined.ArrowBack, "退出私密笔记", PrivateAccent) { close(0) }
            Text("私密笔记", modifier = Modifier.weight(1f), color = Ink, fontSize = 21.sp)
            // Locking is the same as exiting: `close(0)` leaves the space rather than returning to
            // the password screen.
            if (isUnlocked) Action(Icons.Outlined.Lock, "锁定私密笔记", PrivateAccent) { close(0) }
        }
        if (!isUnlocked) {
            // Weight 1 keeps the bottom tab row pinned, and vertical scroll keeps the button
            // reachable when the keyboard and the reset field take the space.
            Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(10.dp)); Icon(Icons.Outlined.Lock, null, Modifier.size(32.dp), tint = PrivateAccent)
                Spacer(Modifier.height(12.dp))
                val title = when (mode) { "setup" -> "设置私密密码"; "reset" -> "重设私密密码"; "login" -> "登录后启用私密笔记"; "loading" -> "正在准备…"; "error" -> "暂时无法连接"; else -> "验证后进入" }
                Text(title, fontSize = 20.sp)
                Spacer(Modifier.height(12.dp))
                if (mode == "setup") Text("独立密码 · 支持账号找回", color = Muted, fontSize = 13.sp)
                // Reset shows the account password, new password and confirm; setup shows password
                // and confirm; unlock shows the password alone.
                if (mode in listOf("unlock", "setup", "reset")) {
                    if (mode == "reset") OutlinedTextField(accountPassword, { accountPassword = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = PrivateSpaceLabels.accountPasswordLabel, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next), singleLine = true)
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text(if (mode == "reset") "新的私密密码" else "私密密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = if (mode == "unlock") ImeAction.Done else ImeAction.Next), keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }), singleLine = true)
                    if (mode != "unlock") OutlinedTextField(confirm, { confirm = it }, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text("再次输入密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }), singleLine = true)
                    // The confirm check applies only outside unlock. The button is enabled only
                    // when not busy and the private password is non-empty; the account password in
                    // reset may still be empty when pressed. Setting `busy` disables the button
                    // and fingerprint actions until the attempt ends.
                    Button({ if (mode != "unlock" && password != confirm) info = "两次密码不一致" else { busy = true; info = ""; keyboard?.hide(); scope.launch {
                        // reset recovers with the account password and sets the new private
                        // password, setup sets the first one, and any other mode unlocks.
                        runCatching { withContext(Dispatchers.IO) { runVaultAttempt(mode, cloud, password, accountPassword) } }.onSuccess {
                            // Unlock success clears the message; the view switch itself comes from
                            // the vault's change emission. On failure, an auth failure takes
                            // precedence over the mode, so a wrong password during setup or reset
                            // still reads as a wrong password, and other unlock errors show their
                            // own message.
                            info = when (mode) {
                                "reset" -> "私密密码已重设，笔记已保留"
                                "setup" -> "私密空间已设置，请妥善保管"
                                else -> ""
                            }
                        }.onFailure { info = when { it is PrivateAuthFailure -> "密码不正确，请重试"; mode == "setup" -> "启用离线验证失败，请稍后重试"; mode == "reset" -> "重设失败，请检查网络或账号密码"; else -> it.message ?: "密码不正确，请重试" } }; busy = false
                    } } }, Modifier.fillMaxWidth().padding(top = 22.dp), enabled = !busy && password.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = PrivateAccent)) { Text(if (busy) "正在验证…" else if (mode == "unlock") "解锁" else "确认") }
                    if (mode == "unlock") {
                        // Offered only once fingerprint has been enabled for this vault. The
                        // returned signal is kept so disposal can cancel a prompt still showing. A
                        // null message from the callback clears the text.
                        if (PrivateBiometrics.enabled(cloud)) TextButton({ biometricAuth = PrivateBiometrics.authenticate(activity, cloud, false) { info = it ?: "" } }, enabled = !busy) { Text("用指纹解锁") }
                        // Switches to reset without touching the vault and clears both password
                        // fields. The account password is cleared only by the return button.
                        TextButton({ mode = "reset"; password = ""; confirm = ""; info = "使用便签账号密码验证，不会删除笔记" }, enabled = !busy) { Text("忘记密码") }
                    } else if (mode == "reset") TextButton({ mode = "unlock"; password = ""; confirm = ""; accountPassword = ""; info = "" }) { Text("返回") }
                }
                // Closes first, so the vault is locked and `onExit(0)` runs before the login flow
                // starts.
                if (mode == "login") Button({ close(0); onLogin() }, colors = ButtonDefaults.buttonColors(containerColor = PrivateAccent)) { Text("登录") }
                if (mode == "error") TextButton({ refresh() }) { Text("重试") }
                // Shows while an attempt or refresh is running and during the initial loading mode
                // before refresh has set `busy`.
                if (busy || mode == "loading") CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = PrivateAccent)
                if (info.isNotEmpty()) Text(info, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp))
            }
        } else {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (trash) "私密回收站" else cloud.status, modifier = Modifier.weight(1f), color = Muted, fontSize = 12.sp)
                // Switching between notes and trash also clears the search, so a query never
                // carries over to the other list.
                TextButton({ trash = !trash; search = "" }) { Text(if (trash) "笔记" else "回收站", color = PrivateAccent) }
                // Shown only while fingerprint is off. Here the authenticate call passes true, and
                // a null callback message becomes a confirmation text, unlike the empty text in
                // unlock mode.
                if (!PrivateBiometrics.enabled(cloud)) IconButton({ biometricAuth = PrivateBiometrics.authenticate(activity, cloud, true) { info = it ?: "指纹已开启" } }, content = PrivateSpaceLabels.enableFingerprintIcon)
            }
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), singleLine = true, placeholder = PrivateSpaceLabels.searchPlaceholder)
            // Trash mode keeps only notes with `trashAt` set, and note mode keeps only those
            // without it. A blank search keeps all. The search matches, ignoring case, the title
            // joined directly to the HTML-stripped body, so title "ab" with body "cd" matches
            // "bc". Pinned notes sort first, then newest `updated` within each group; a pinned
            // note from last week sits above an unpinned note from today.
            val notes = cloud.notes.toList().filter { (if (trash) it.trashAt != null else it.trashAt == null) && (search.isBlank() || (it.title + Html.fromHtml(it.html, Html.FROM_HTML_MODE_LEGACY)).contains(search, ignoreCase = true)) }.sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updated })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // An empty result shows a message specific to trash or to the note list, and no
                // rows.
                if (notes.isEmpty()) item { Text(if (trash) "回收站为空" else "在这里留一份只属于自己的记录", color = Muted, modifier = Modifier.padding(vertical = 40.dp)) }
                // Rows are keyed by note id. Each row gets the trash, editing and delete holders
                // and the vault, so tapping a row can open the editor or ask for deletion without
                // callbacks through this function.
                items(notes.size, PrivateSpaceItemKey({ it.id }, notes), PrivateSpaceItemContentType(PrivateSpaceNoContentType, notes)) { PrivateSpaceItemContent(notes, it, trashState, editingState, cloud, deleteState) }
            }
            if (info.isNotEmpty()) Text(info, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 18.dp))
            // New notes can be started only outside the trash. The blank note with the private
            // folder name goes straight into the editor.
            if (!trash) Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                FloatingActionButton({ editing = Note(title = "", html = "", folder = "私密笔记") }, containerColor = PrivateAccent, contentColor = Color.White, content = PrivateSpaceLabels.newNoteIcon)
            }
        }
        // The tab row shows in both locked and unlocked states. Either tab exits through `close`,
        // so switching tabs always locks the vault.
        Row(Modifier.fillMaxWidth().background(Color.White).height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ close(0) }, Modifier.weight(1f)) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Outlined.Description, null, tint = Ink); Text("便签", color = Ink, fontSize = 11.sp) } }
            TextButton({ close(1) }, Modifier.weight(1f)) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Outlined.Feedback, null, tint = Ink); Text("留言板", color = Ink, fontSize = 11.sp) } }
        }
    }
    // The move runs on the main thread. Success closes both the editor and the dialog. Failure
    // keeps the dialog open and shows the error in the info line, which is visible only in the
    // list view.
    moveOut?.let { target -> AlertDialog({ moveOut = null }, confirmButton = { TextButton({
        runCatching { cloud.moveOut(target) }.onSuccess { editing = null; moveOut = null }.onFailure { info = it.message ?: "移动失败" }
    }) { Text("移回便签") } }, dismissButton = { TextButton({ moveOut = null }) { Text("取消") } }, title = { Text("移回普通便签") }, text = { Text("笔记清空后才能离开") }) }
    // Deletion runs without error handling and closes the dialog immediately; dismissing only
    // clears the target.
    delete?.let { target -> AlertDialog({ delete = null }, confirmButton = { TextButton({ cloud.delete(target); delete = null }) { Text("永久删除") } }, dismissButton = { TextButton({ delete = null }) { Text("取消") } }, title = { Text("永久删除") }, text = { Text("删除后无法恢复") }) }
}
