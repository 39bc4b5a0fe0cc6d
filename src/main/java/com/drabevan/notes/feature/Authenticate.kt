/*
 * Signs a user in or registers them, then sets up the returned session. authenticate POSTs the
 * credentials and device model to the login or register endpoint on the IO dispatcher. It
 * activates the session, clears both password fields, marks the account introduction as shown and
 * schedules sync. It then either calls onClose, when the server requires a password change, or
 * sets authenticated. Any exception becomes the error message instead. AccountApi passes throwaway
 * state holders and reads them afterwards.
 */
package com.drabevan.notes.feature

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.CloudFailure
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The welcome screen's entry points. Each call runs authenticate with its own state holders and
 * turns the outcome into a Result: success once a session is active, otherwise the shown message.
 */
object AccountApi {
    suspend fun login(store: PreviewStore, user: String, password: String): Result<Unit> = signIn(store, user, password, false)

    suspend fun register(store: PreviewStore, user: String, password: String): Result<Unit> = signIn(store, user, password, true)

    /** Imports the guest's local content into the signed-in account. */
    suspend fun importLocal(store: PreviewStore): Result<Unit> = runCatching {
        // With register false, finishIntroduction calls the empty onClose rather than raising the
        // email recommendation. An exception from importGuest escapes and runCatching turns it
        // into a failure.
        completeIntroduction(mutableStateOf(false), store, {}, mutableStateOf(true), mutableStateOf(false), mutableStateOf(false))
    }

    private suspend fun signIn(store: PreviewStore, user: String, password: String, register: Boolean): Result<Unit> {
        val authenticated = mutableStateOf(false)
        var closed = false
        val error = mutableStateOf("")
        authenticate(store, { closed = true }, mutableStateOf(register), mutableStateOf(user), mutableStateOf(password), mutableStateOf(""), authenticated, error, mutableStateOf(true))
        // closed is only set on the password-change path, where authenticated stays false, so that
        // case also counts as success.
        return if (authenticated.value || closed) Result.success(Unit) else Result.failure(Exception(error.value))
    }
}

private suspend fun authenticate(
    store: PreviewStore,
    onClose: () -> Unit,
    register: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    authenticated: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val session = withContext(Dispatchers.IO) {
            CloudApi.request(
                if (register.value) "/auth/register" else "/auth/login",
                "POST",
                JSONObject()
                    .put("username", username.value)
                    .put("password", password.value)
                    .put("device_name", Build.MODEL),
            )
        }
        store.activateSession(session)
        password.value = ""
        confirm.value = ""
        store.value("account-introduction", "shown")
        SyncEngine.schedule(store.context)
        // optBoolean yields false when the key is absent, so a missing flag leads to
        // authenticated.
        if (session.optBoolean("must_change_password")) {
            onClose()
        } else {
            authenticated.value = true
        }
    } catch (failure: Exception) {
        // CloudFailure text is shown as given. Any other exception, such as a connection error,
        // gets a generic retry message.
        error.value = if (failure is CloudFailure) {
            failure.message ?: "请求失败"
        } else {
            "连接失败，请重试；本机内容仍保留"
        }
    } finally {
        // busy is only cleared here, never set, so the caller must raise it before calling.
        busy.value = false
    }
}
