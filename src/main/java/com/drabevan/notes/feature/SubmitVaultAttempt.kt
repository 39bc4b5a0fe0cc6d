/*
 * Runs the chosen vault operation on the IO dispatcher, shows any failure's message, then clears
 * both password fields and the busy flag.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PrivateVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 提交口令校验，失败时显示错误，随后清空输入
internal suspend fun submitVaultAttempt(
    mode: MutableState<String>,
    password: MutableState<String>,
    accountPassword: MutableState<String>,
    vault: PrivateVault,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The mode and both passwords are read once, before the thread switch.
    val attempt = mode.value
    val value = password.value
    val account = accountPassword.value
    runCatching {
        withContext(Dispatchers.IO) {
            runVaultAttempt(attempt, vault, value, account)
        }
    }.onFailure {
        // A failure with no message falls back to a fixed prompt.
        message.value = it.message ?: "验证失败，请重试"
    }
    // The clearing runs after success and failure alike.
    password.value = ""
    accountPassword.value = ""
    busy.value = false
}
