/*
 * Runs a two-step account email flow whose mode is set by binding: in binding mode it binds and
 * verifies a recovery email, and otherwise it resets a forgotten password. While challenge is
 * empty, the screen collects an identifier (plus the current password when binding) and calls
 * request. request stores the returned challenge, which switches the screen to the second step.
 * There the user enters a six-digit code (plus a new password twice when resetting) and calls
 * finish. Both functions set busy before launching, run network work on Dispatchers.IO, write
 * results back into the shared state holders, and clear busy in finally.
 */
package com.drabevan.notes.feature

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.CloudFailure
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountEmailScreen(
    store: PreviewStore,
    binding: Boolean = false,
    initialIdentifier: String = "",
    onClose: () -> Unit,
    onSuccess: () -> Unit,
) {
    // Read once on first composition and kept by remember, so a later change to store.account is
    // not seen by this screen.
    val owner = remember { store.account }
    // The holders are kept apart from their delegated locals so the hoisted request and finish can
    // read and write them.
    val challengeState = remember { mutableStateOf("") }; var challenge by challengeState
    val identifierState = remember { mutableStateOf(initialIdentifier) }; var identifier by identifierState
    val passwordState = remember { mutableStateOf("") }; var password by passwordState
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val newPasswordState = remember { mutableStateOf("") }; var newPassword by newPasswordState
    val confirmPasswordState = remember { mutableStateOf("") }; var confirmPassword by confirmPasswordState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    // Seconds left before the resend button enables again; request sets it and the effect below
    // counts it down.
    val cooldownState = remember { mutableIntStateOf(0) }; var cooldown by cooldownState
    val scope = rememberCoroutineScope()

    // Keying on cooldown restarts the effect after each decrement, so a value of 60 ticks down
    // once a second and stops at 0, where the body does nothing.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }

    // Back presses and the close action are ignored while busy is true, so the screen stays open
    // until the launched coroutine clears busy.
    fun close() {
        if (!busy) onClose()
    }
    BackHandler { close() }

    val request = AccountEmailRequestAction(scope, busyState, messageState, binding, store, owner, identifierState, passwordState, challengeState, cooldownState)
    val resend = AccountEmailResendAction(scope, busyState, messageState, binding, store, owner, identifierState, passwordState, challengeState, cooldownState)
    val finish = AccountEmailFinishAction(binding, scope, newPasswordState, confirmPasswordState, messageState, busyState, onSuccess, store, owner, challengeState, codeState, passwordState)

    SettingsScaffold(if (binding) "找回邮箱" else "忘记密码", ::close) {
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (binding) "绑定并验证邮箱，忘记密码时就能自己找回。" else "通过已验证的找回邮箱重置密码。",
                color = muted,
                fontSize = 14.sp,
            )
            // An empty challenge means no code has been requested yet; a successful request fills
            // it and switches to the code step.
            if (challenge.isEmpty()) {
                OutlinedTextField(
                    identifier,
                    { identifier = it },
                    label = { Text(if (binding) "邮箱地址" else "用户名或找回邮箱") },
                    enabled = !busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = if (binding) KeyboardType.Email else KeyboardType.Text),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (binding) OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("当前密码") },
                    enabled = !busy,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                // In binding mode the current password must be non-empty; in reset mode only a
                // non-blank identifier is needed.
                Button(
                    onClick = request,
                    enabled = !busy && identifier.isNotBlank() && (!binding || password.isNotEmpty()),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = ink),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(if (busy) "处理中…" else "获取验证码") }
            } else {
                Text(identifier, color = ink, fontSize = 14.sp)
                // Input is reduced to digits and capped at six, so typing "12a34 5678" leaves
                // "123456", which is the exact length the submit button requires.
                OutlinedTextField(
                    code,
                    { code = it.filter(Char::isDigit).take(6) },
                    label = { Text("邮箱验证码") },
                    enabled = !busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.NumberPassword),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (!binding) {
                    OutlinedTextField(
                        newPassword,
                        { newPassword = it },
                        label = { Text("新密码") },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        confirmPassword,
                        { confirmPassword = it },
                        label = { Text("确认新密码") },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("密码12–128字符，包含英文字母和数字。", color = muted, fontSize = 12.sp)
                }
                // Reset mode also needs both new-password fields filled; whether they match is
                // checked in finish, not here.
                Button(
                    onClick = finish,
                    enabled = !busy && code.length == 6 && (binding || (newPassword.isNotEmpty() && confirmPassword.isNotEmpty())),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = ink),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(if (busy) "处理中…" else if (binding) "验证并绑定" else "重置密码") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Clears the challenge and code to return to the first step with the
                    // identifier kept, so the user can change it before requesting again.
                    TextButton(onClick = { challenge = ""; code = ""; message = "" }, enabled = !busy) { Text("重新获取") }
                    // Sends the request again without leaving the code step, and stays disabled
                    // until the cooldown reaches zero.
                    TextButton(onClick = request, enabled = !busy && cooldown == 0) {
                        Text(if (cooldown > 0) "${cooldown}秒后重发" else "重新获取", color = muted)
                    }
                }
            }
            if (message.isNotEmpty()) Text(message, color = muted, fontSize = 13.sp)
            if (!binding) Text("没有绑定邮箱的旧账号，请先联系管理员核验身份并重置，登录后再绑定。", color = muted, fontSize = 12.sp)
        }
    }
}

/**
 * Starts a code request on scope. The identifier and password holders are passed whole to
 * requestResult, which runs on Dispatchers.IO. When it succeeds, the result's challenge, retry
 * delay and message are written into the shared state.
 */
internal fun request(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    binding: Boolean,
    store: PreviewStore,
    owner: String,
    identifier: MutableState<String>,
    password: MutableState<String>,
    challenge: MutableState<String>,
    cooldown: MutableIntState,
) {
    // busy is set before launching, so the buttons disable on the same click and a double tap
    // cannot start a second request.
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                requestResult(binding, store, owner, identifier, password)
            }
            // If getString throws here, the challenge stays unchanged and the catch below reports
            // the failure, because only a CloudFailure supplies its own message.
            challenge.value = result.getString("challenge")
            // Falls back to a 60-second cooldown when the response has no retry_after.
            cooldown.intValue = result.optInt("retry_after", 60)
            // In reset mode the message comes from the response via optString, so a response
            // without one still yields a string.
            message.value = if (binding) "请查看邮箱中的验证码。" else result.optString("message")
        } catch (exception: Exception) {
            message.value = if (exception is CloudFailure) exception.message ?: "请求失败" else "连接失败，请重试"
        } finally {
            // Runs on success and on failure, so the form re-enables either way.
            busy.value = false
        }
    }
}

/**
 * Submits the code step. In reset mode it first compares the two new-password entries.
 * finishRequest gets the challenge, code and new-password holders and runs on Dispatchers.IO. On
 * success the entered secrets are cleared and onSuccess is called.
 */
internal fun finish(
    binding: Boolean,
    scope: CoroutineScope,
    next: MutableState<String>,
    confirm: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    onSuccess: () -> Unit,
    store: PreviewStore,
    owner: String,
    challenge: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
) {
    // Only reset mode compares the entries. On a mismatch it returns before busy is set, so the
    // form stays editable and nothing is sent.
    if (!binding && next.value != confirm.value) {
        message.value = "两次密码不一致"
        return
    }
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                finishRequest(binding, store, owner, challenge, code, next)
            }
            // The entered password, code and both new-password fields are cleared before onSuccess
            // runs; the challenge is left as it is.
            password.value = ""
            code.value = ""
            next.value = ""
            confirm.value = ""
            onSuccess()
        } catch (exception: Exception) {
            // A CloudFailure shows its own message, or a generic failure text when that message is
            // null; any other exception gets a retry prompt.
            message.value = if (exception is CloudFailure) exception.message ?: "请求失败" else "连接失败，请重试"
        } finally {
            busy.value = false
        }
    }
}
