/*
 * Shows a login and registration form that calls AccountApi with the given PreviewStore, then
 * optionally offers to import local notes and to bind a recovery email. Compose state flags pick
 * what is drawn. When accountEmail or bindingEmail is set, the function draws AccountEmailScreen
 * and returns early. A successful registration opens the import dialog, then the binding prompt,
 * then the binding screen; a successful login calls onClose directly. While a coroutine from the
 * remembered scope awaits AccountApi, the loading flag disables the inputs and buttons.
 */
package com.drabevan.notes.feature

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.launch

@Composable
fun WelcomeScreen(store: PreviewStore, onClose: () -> Unit) {
    // Switches the form between login and registration, and also decides whether finishing the
    // import dialog leads to the binding prompt or straight to onClose.
    var isSignUp by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Set true before each AccountApi call and false after it returns; every field and button is
    // gated on !loading.
    var loading by remember { mutableStateOf(false) }
    // An empty string means no message is shown. The slot also carries the notice shown after a
    // password reset, not only failures.
    var error by remember { mutableStateOf("") }
    var introduction by remember { mutableStateOf(false) }
    var accountEmail by remember { mutableStateOf(false) }
    var bindingPrompt by remember { mutableStateOf(false) }
    var bindingEmail by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Returning early means the form layout, the BackHandler and both dialogs are not composed
    // while the reset screen is up. On success the form goes back to login mode, the password is
    // cleared and the notice is placed in error.
    if (accountEmail) {
        AccountEmailScreen(store, onClose = { accountEmail = false }, onSuccess = {
            accountEmail = false
            isSignUp = false
            password = ""
            error = "密码已重置，请用新密码登录"
        })
        return
    }
    if (bindingEmail) {
        // Both outcomes leave the whole welcome flow through onClose; only success shows the
        // toast. The second argument, true, is passed by position.
        AccountEmailScreen(store, true, onClose = {
            bindingEmail = false
            onClose()
        }, onSuccess = {
            Toast.makeText(store.context, "找回邮箱已绑定", Toast.LENGTH_SHORT).show()
            bindingEmail = false
            onClose()
        })
        return
    }

    // Back is ignored while a request is running. Otherwise it stores "account-introduction" as
    // "shown" before closing, as the skip button does. Because of the early returns above, this
    // handler exists only while the form is composed.
    BackHandler { if (!loading) { store.value("account-introduction", "shown"); onClose() } }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(notesBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(36.dp))
        Surface(modifier = Modifier.size(76.dp), shape = RoundedCornerShape(25.dp), color = gold) { }
        Text("启明便签", modifier = Modifier.padding(top = 22.dp), color = ink, fontSize = 32.sp, fontWeight = FontWeight.Medium)
        Text("LuMi", modifier = Modifier.padding(top = 6.dp), color = muted, fontSize = 16.sp, letterSpacing = 3.sp)
        Text("记下想法，也记得去做", modifier = Modifier.padding(top = 15.dp, bottom = 34.dp), color = muted, fontSize = 14.sp)

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), color = Color.White) {
            Column(Modifier.padding(22.dp), Arrangement.spacedBy(14.dp), Alignment.Start) {
                Text(if (isSignUp) "创建你的账号" else "欢迎回来", color = ink, fontSize = 22.sp)
                // Every edit to the username or password clears any displayed error.
                OutlinedTextField(username, { username = it; error = "" }, Modifier.fillMaxWidth(), enabled = !loading, label = { Text("用户名") }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next), singleLine = true, shape = RoundedCornerShape(14.dp))
                // In registration mode the keyboard action is Next, so focus can move on to the
                // confirmation field; in login mode it is Done.
                OutlinedTextField(password, { password = it; error = "" }, Modifier.fillMaxWidth(), enabled = !loading, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = if (isSignUp) ImeAction.Next else ImeAction.Done), singleLine = true, shape = RoundedCornerShape(14.dp))
                if (isSignUp) {
                    OutlinedTextField(confirmPassword, { confirmPassword = it }, Modifier.fillMaxWidth(), enabled = !loading, label = { Text("确认密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), singleLine = true, shape = RoundedCornerShape(14.dp))
                    // These rules are only displayed. The button checks only that the username is
                    // not blank and the password is not empty.
                    Text("用户名 3–24 字符；密码 12–128 字符，包含英文字母与数字。", color = muted, fontSize = 12.sp)
                }
                if (error.isNotEmpty()) Text(error, color = overdue, fontSize = 13.sp)
                Button({
                    // The mismatch check runs only in registration mode and before any network
                    // call. For example, "abc123" against "abc124" sets error and leaves loading
                    // false.
                    if (isSignUp && confirmPassword != password) error = "两次密码不一致" else {
                        loading = true
                        error = ""
                        scope.launch {
                        // Each call returns a Result. loading is cleared before the outcome is
                        // handled, so the next screen or dialog is interactive.
                        val result = if (isSignUp) AccountApi.register(store, username, password) else AccountApi.login(store, username, password)
                        loading = false
                        result.onSuccess {
                            // After registering, the import dialog opens instead of closing. A
                            // failure whose exception has no message becomes an empty string, so
                            // no error text appears.
                            if (isSignUp) introduction = true else onClose()
                        }.onFailure { error = it.message.orEmpty() }
                        }
                    }
                }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !loading && username.isNotBlank() && password.isNotEmpty(), colors = ButtonDefaults.buttonColors(gold, ink), shape = RoundedCornerShape(15.dp)) {
                    Text(if (loading) "正在连接…" else if (isSignUp) "创建账号" else "登录")
                }
                // Clearing the password here means the old one is not left in the field after
                // returning from the reset screen.
                if (!isSignUp) TextButton(onClick = { accountEmail = true; password = ""; error = "" }, modifier = Modifier.align(Alignment.End), enabled = !loading) { Text("忘记密码？") }
                // Switching modes clears only the confirmation field and error; the username and
                // password carry over.
                TextButton({ isSignUp = !isSignUp; error = ""; confirmPassword = "" }, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !loading) { Text(if (isSignUp) "已有账号？去登录" else "还没有账号？创建一个", color = ink) }
            }
        }

        TextButton(onClick = { if (!loading) { store.value("account-introduction", "shown"); onClose() } }, modifier = Modifier.padding(top = 18.dp), enabled = !loading) { Text("暂不登录，先在本机使用") }
        Text("账号用于保存和同步你的笔记与待办。\n绑定找回邮箱后，可用验证码重置密码。", modifier = Modifier.padding(top = 10.dp), color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(24.dp))
    }

    // Dismissing the dialog behaves like its decline button but is ignored while an import is
    // running.
    if (introduction) AlertDialog({ if (!loading) { introduction = false; if (isSignUp) bindingPrompt = true else onClose() } }, confirmButton = { TextButton({ if (!loading) scope.launch {
        loading = true
        // The return value of importLocal is not inspected; the flow moves on either way.
        AccountApi.importLocal(store)
        loading = false
        introduction = false
        if (isSignUp) bindingPrompt = true else onClose()
    } }, enabled = !loading) { Text("同步") } }, dismissButton = { TextButton({ introduction = false; if (isSignUp) bindingPrompt = true else onClose() }, enabled = !loading) { Text("暂不") } }, title = { Text("本机笔记") }, text = { Text("要把本机已有的笔记与待办同步到账号吗？") })
    // Confirming hides this prompt and sets bindingEmail, so the next recomposition takes the
    // early return above. Dismissing or declining closes the whole flow.
    if (bindingPrompt) AlertDialog({ onClose() }, confirmButton = { TextButton({ bindingPrompt = false; bindingEmail = true }) { Text("去绑定") } }, dismissButton = { TextButton({ onClose() }) { Text("以后再说") } }, title = { Text("绑定找回邮箱") }, text = { Text("绑定找回邮箱后，忘记密码时可用验证码重置。") })
}
