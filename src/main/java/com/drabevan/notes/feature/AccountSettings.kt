/*
 * The settings screen: account and sync status, password and recovery email, log out, the todo
 * order, reminders, the widget help and app updates. Changing the password and the email flows
 * replace the whole screen while they are shown; a session that must change its password opens
 * straight on the password form.
 */
package com.drabevan.notes.feature

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.CloudFailure
import com.drabevan.notes.core.NavigationDiagnostics
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Reminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one of three views, checked in this order: the email flow when emailScreen is set, the
 * password form when changing or forced, and otherwise the settings list. The first two return
 * early, so the dialogs at the end are drawn only over the settings list.
 */
@Composable
fun AccountSettings(store: PreviewStore, onClose: () -> Unit, onLogin: () -> Unit, onReminderGuide: () -> Unit) {
    val context = store.context
    val scope = rememberCoroutineScope()
    val labels = AccountSettingsLabels
    val account = store.account
    val guest = account == "guest"
    // These three stay as MutableState holders rather than delegated values because
    // PasswordChangeRequest receives the holders themselves. Keying remember on account clears all
    // three when the account changes.
    val password = remember(account) { mutableStateOf("") }
    val next = remember(account) { mutableStateOf("") }
    val confirm = remember(account) { mutableStateOf("") }
    // Worked out once per account. A guest is never forced, and a missing session or a missing
    // flag gives false, because only an explicit true passes the == true check.
    var forced by remember(account) { mutableStateOf(!guest && store.vault.session()?.optBoolean("must_change_password") == true) }
    var changing by remember(account) { mutableStateOf(false) }
    // "binding" or "reset" while AccountEmailScreen is shown, otherwise empty.
    val emailScreen = remember { mutableStateOf("") }
    var recovery by remember(account) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var syncing by remember { mutableStateOf(false) }
    var askLocal by remember(account) { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var widgetHelp by remember { mutableStateOf(false) }
    var displayHelp by remember { mutableStateOf(false) }
    // Settings are read again for each account. With nothing stored, sort falls back to "due" and
    // undated to "first". paused is true only when the stored text is exactly "true".
    var sort by remember(account) { mutableStateOf(store.value("todo-sort") ?: "due") }
    var undated by remember(account) { mutableStateOf(store.value("todo-undated-position") ?: "first") }
    var paused by remember(account) { mutableStateOf(store.value("pause-reminders") == "true") }

    // Reports true to NavigationDiagnostics while this screen is in composition and false once it
    // leaves.
    DisposableEffect(Unit) {
        NavigationDiagnostics.composed(true)
        onDispose { NavigationDiagnostics.composed(false) }
    }
    // Back does nothing while a request is busy. From a voluntary password form it returns to the
    // list. From a forced form, or from the list, it closes settings.
    BackHandler { if (!busy) { if (changing && !forced) changing = false else onClose() } }

    // Calls the status request on the IO dispatcher. A verified result becomes "已绑定" plus the
    // email, an unverified one "未绑定", and any exception "状态未知". Until the first result, recovery
    // stays empty and the email row shows its bare label.
    suspend fun refreshRecovery() {
        recovery = runCatching { withContext(Dispatchers.IO) { AccountStatusRequest(store, account).run() } }
            .fold({ if (it.optBoolean("verified")) "已绑定 ${it.optString("email")}" else "未绑定" }, { "状态未知" })
    }

    // A signed-in account is asked once whether the guest's local content joins it.
    LaunchedEffect(account) {
        // A guest leaves askLocal false and recovery empty, so neither the local-content dialog
        // nor the email status appears.
        if (guest) return@LaunchedEffect
        // hasLocalEntries runs only when no choice has been stored yet, because && short-circuits.
        // The question is asked only when both conditions hold.
        askLocal = store.value("local-sync-choice") == null && withContext(Dispatchers.IO) { hasLocalEntries(context) }
        refreshRecovery()
    }

    // null comes from the manual sync row and leaves the stored choice unchanged. true or false
    // comes from the dialog and stores "together" or "account" before syncing. Only true makes
    // syncWithStore include the guest content, so null and false both sync the account alone.
    fun sync(includeGuest: Boolean?) {
        askLocal = false
        syncing = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (includeGuest != null) store.value("local-sync-choice", if (includeGuest) "together" else "account")
                    syncWithStore(includeGuest == true, store)
                }
            }.onFailure { Toast.makeText(context, it.message ?: "同步失败，请重试", Toast.LENGTH_SHORT).show() }
            // runCatching catches the failure, so syncing is reset whether the sync succeeded or
            // failed.
            syncing = false
        }
    }

    fun changePassword() {
        if (next.value != confirm.value) {
            message = "两次密码不一致"
            return
        }
        busy = true
        message = ""
        scope.launch {
            try {
                // Runs on IO. Any exception it throws skips the clean-up below and goes to the
                // catch block.
                withContext(Dispatchers.IO) { PasswordChangeRequest(store, password, next).run() }
                // This session stays signed in; it is saved again without the must-change flag.
                store.vault.session()?.let { SessionActivation(store, it.put("must_change_password", false)).run() }
                // The fields are cleared and both flags dropped only after the request and the
                // session update succeed, so the form then gives way to the settings list.
                password.value = ""; next.value = ""; confirm.value = ""
                forced = false
                changing = false
                Toast.makeText(context, "密码已修改", Toast.LENGTH_SHORT).show()
            } catch (exception: Exception) {
                // A CloudFailure shows its own message, or "请求失败" if it has none. Any other
                // exception is reported as a connection failure.
                message = if (exception is CloudFailure) exception.message ?: "请求失败" else "连接失败，请重试"
            } finally {
                // busy is reset on both paths, which re-enables the fields, the buttons and Back.
                busy = false
            }
        }
    }

    fun logout() {
        confirmLogout = false
        // No suspension inside, so the screen that the local logout replaces can't cancel it before the server's.
        scope.launch(Dispatchers.IO) {
            // The session is captured before the local logout drops it, then ends on the server.
            val session = store.vault.session()
            store.logoutLocal()
            SessionLogout(session).run()
        }
    }

    // The flow replaces this whole screen. Binding passes an empty username and reset passes the
    // current one.
    if (emailScreen.value.isNotEmpty()) {
        val binding = emailScreen.value == "binding"
        // A finished reset ends the session here; the user signs in again with the new password.
        AccountEmailScreen(store, binding, if (binding) "" else store.username, onClose = { emailScreen.value = "" }, onSuccess = {
            if (binding) {
                // After binding, the flow closes and the recovery label is fetched again, so the
                // new email appears in the row.
                emailScreen.value = ""
                scope.launch { refreshRecovery() }
            } else scope.launch { LoginReset(onLogin, store, emailScreen).run() }
        })
        return
    }

    if (changing || forced) {
        // On a forced form the back arrow closes settings entirely, because the list cannot be
        // reached until the password is changed. This matches the BackHandler.
        SettingsScaffold("修改密码", { if (!busy) { if (forced) onClose() else changing = false } }) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (forced) Text("当前使用的是临时密码，请先设置新密码。", color = muted, fontSize = 14.sp)
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = labels.currentPasswordLabel, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp))
                OutlinedTextField(next.value, { next.value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = labels.newPasswordLabel, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp))
                OutlinedTextField(confirm.value, { confirm.value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = labels.confirmPasswordLabel, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp))
                // This hint is only text. The form checks nothing but non-empty fields and
                // matching entries.
                Text("密码12–128字符，包含英文字母和数字。", color = muted, fontSize = 12.sp)
                if (message.isNotEmpty()) Text(message, color = overdue, fontSize = 13.sp)
                // Enabled only when not busy and when all three fields hold text. The mismatch
                // check happens inside changePassword.
                Button(::changePassword, Modifier.fillMaxWidth().height(48.dp), enabled = !busy && password.value.isNotEmpty() && next.value.isNotEmpty() && confirm.value.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = ink)) {
                    Text(if (busy) "处理中…" else "确认修改")
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Opens the reset flow from the password form and clears any earlier error so
                    // it does not show after the flow returns.
                    TextButton({ message = ""; emailScreen.value = "reset" }, enabled = !busy, content = labels.forgotPasswordButton)
                    // Hidden on a forced form, so the only ways out are changing the password, the
                    // reset flow, or leaving settings.
                    if (!forced) TextButton({ message = ""; changing = false }, enabled = !busy, content = labels.backToSettingsButton)
                }
            }
        }
        return
    }

    SettingsScaffold("设置", onClose) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SettingsGroup("账号") {
                if (guest) {
                    SettingsRow(Icons.Outlined.AccountCircle, "登录 / 注册账号", onClick = onLogin)
                    Text("本机模式：内容只保存在这台设备上。", Modifier.padding(start = 45.dp, bottom = 10.dp), color = muted, fontSize = 12.sp)
                } else {
                    SettingsRow(Icons.Outlined.AccountCircle, store.username)
                    // The sync status and the pending count are read from the store when this
                    // composes.
                    Text("${store.syncStatus} · 待同步 ${store.pendingCount} 项", Modifier.padding(start = 45.dp, bottom = 10.dp), color = muted, fontSize = 12.sp)
                    SettingsDivider()
                    SettingsRow(Icons.Outlined.Sync, if (syncing) "正在同步…" else "立即同步", enabled = !syncing, onClick = { sync(null) })
                    SettingsDivider()
                    // Clears a message left from an earlier attempt, so the form opens without an
                    // old error.
                    SettingsRow(Icons.Outlined.Lock, "修改密码", onClick = { message = ""; changing = true })
                    SettingsDivider()
                    SettingsRow(Icons.Outlined.Email, if (recovery.isEmpty()) "找回邮箱" else "找回邮箱 · $recovery", onClick = { emailScreen.value = "binding" })
                }
            }
            SettingsGroup("待办") {
                Text("待办排序", Modifier.padding(top = 8.dp), color = muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("due" to "按截止时间", "created" to "按创建时间").forEach { (key, label) ->
                        FilterChip(sort == key, { scope.launch { TodoSortUpdate(store, key).run(); sort = key } }, { Text(label) })
                    }
                }
                BoxWithConstraints(Modifier.fillMaxWidth(), content = labels.undatedPositionLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("first" to "放在最前", "last" to "放在最后").forEach { (key, label) ->
                        FilterChip(undated == key, { scope.launch { TodoPositionUpdate(store, key).run(); undated = key } }, { Text(label) })
                    }
                }
            }
            SettingsGroup("提醒") {
                OutlinedButton(onReminderGuide, Modifier.padding(top = 8.dp), content = labels.reminderSetupButton)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("暂停所有提醒", Modifier.weight(1f), color = ink, fontSize = 15.sp)
                    // The switch flips at once. Storing the value and rebuilding reminders then
                    // run on the IO dispatcher, with the new value already written before rebuild
                    // is called.
                    Switch(paused, { value ->
                        paused = value
                        scope.launch(Dispatchers.IO) {
                            store.value("pause-reminders", value.toString())
                            Reminders.rebuild(context, store, true)
                        }
                    })
                }
                SettingsDivider()
                SettingsRow(Icons.Outlined.NotificationsActive, "闹钟提醒没有显示？", onClick = { displayHelp = true })
                SettingsDivider()
                SettingsRow(Icons.Outlined.Widgets, "桌面小挂件", onClick = { widgetHelp = true })
            }
            SettingsGroup("关于") { AppUpdateSettings(store) }
            // Logout is offered only to signed-in accounts, and it asks for confirmation before
            // calling logout.
            if (!guest) TextButton({ confirmLogout = true }, Modifier.fillMaxWidth(), content = labels.logoutButton)
            Spacer(Modifier.height(24.dp))
        }
    }

    if (displayHelp) NotificationDisplayHelp(context) { displayHelp = false }
    if (widgetHelp) AlertDialog({ widgetHelp = false }, { TextButton({ widgetHelp = false }, content = labels.widgetHelpGotItButton) }, title = labels.widgetHelpTitle, text = labels.widgetHelpText)
    // Hidden while a sync runs. Dismissing the dialog stores no choice, so the question comes back
    // the next time the effect runs for this account.
    if (askLocal && !syncing) AlertDialog({ askLocal = false }, { TextButton({ sync(true) }, content = labels.syncTogetherButton) }, dismissButton = { TextButton({ sync(false) }, content = labels.syncAccountOnlyButton) }, title = labels.syncLocalTitle, text = labels.syncLocalText)
    if (confirmLogout) AlertDialog({ confirmLogout = false }, { TextButton(::logout, content = labels.logoutConfirmButton) }, dismissButton = { TextButton({ confirmLogout = false }, content = labels.logoutCancelButton) }, title = labels.logoutTitle)
}

/**
 * A full-screen page with a back arrow and a title above its content.
 */
@Composable
fun SettingsScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The column is padded for both system bars so the header and the content stay clear of them.
    Column(Modifier.fillMaxSize().background(notesBg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            // clickable is applied before the padding, so the touch target includes the 12 dp
            // around the icon.
            Icon(Icons.Outlined.ArrowBack, "返回", Modifier.clickable(onClick = onBack).padding(12.dp), tint = ink)
            Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        }
        content()
    }
}

/**
 * Icon and label; clickable only when onClick is given. The label starts 45 dp in, where dividers
 * and notes below a row start too.
 */
@Composable
fun SettingsRow(icon: ImageVector, label: String, enabled: Boolean = true, onClick: (() -> Unit)? = null) {
    // Rows without onClick get no click handling at all. With enabled false, clicks are ignored
    // and the icon and label turn muted.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(21.dp), tint = if (enabled) ink else muted)
        // The 21 dp icon plus this 24 dp spacer put the label at 45 dp, the same start used by
        // SettingsDivider and the notes under rows.
        Spacer(Modifier.width(24.dp))
        Text(label, color = if (enabled) ink else muted, fontSize = 15.sp)
    }
}

@Composable
fun SettingsDivider() {
    // The 45 dp start lines the divider up with the row labels rather than the icons.
    HorizontalDivider(Modifier.padding(start = 45.dp), color = muted.copy(alpha = 0.2f))
}

/**
 * Emits the title and the card as two separate children of the caller's column, so the caller's
 * spacing also falls between a group's title and its card.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, Modifier.padding(start = 4.dp), color = muted, fontSize = 13.sp)
    Surface(Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), content = content)
    }
}
