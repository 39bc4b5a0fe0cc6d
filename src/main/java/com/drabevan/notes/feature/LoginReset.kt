/*
 * Logs out locally on the IO dispatcher, then clears the email state and calls onLogin.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginReset(
    private val onLogin: () -> Unit,
    private val store: PreviewStore,
    private val emailScreen: MutableState<String>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { store.logoutLocal() }
        // Runs only after logoutLocal returns, back on the caller's dispatcher.
        emailScreen.value = ""
        onLogin()
    }
}
