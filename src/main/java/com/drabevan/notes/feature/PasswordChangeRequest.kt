/*
 * Posts the current and new passwords to the change-password endpoint under the store's own
 * account session; both values are read from the Compose states when run is called.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.AccountRequests
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.PreviewStore
import org.json.JSONObject

class PasswordChangeRequest(
    private val store: PreviewStore,
    private val password: MutableState<String>,
    private val next: MutableState<String>,
) {
    /**
     * Takes the owner from store.account rather than from a constructor argument.
     */
    fun run(): JSONObject = AccountRequests.authorized(store, store.account) { session ->
        CloudApi.request("/auth/change-password", "POST", JSONObject().put("current_password", password.value).put("new_password", next.value), session)
    }
}
