/*
 * Requests the recovery-email endpoint for the given owner, sending the session that
 * AccountRequests.authorized supplies as the token, and returns the JSON response.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.AccountRequests
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.PreviewStore
import org.json.JSONObject

class AccountStatusRequest(private val store: PreviewStore, private val owner: String) {
    fun run(): JSONObject = AccountRequests.authorized(store, owner) { session ->
        CloudApi.request("/auth/recovery-email", token = session)
    }
}
