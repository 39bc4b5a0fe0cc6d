package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

import com.drabevan.notes.core.AccountRequests
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.PreviewStore

import org.json.JSONObject

/**
 * Asks for a challenge code: when binding, for the recovery e-mail of the signed-in owner;
 * otherwise for a password reset of the given identifier.
 */
internal fun requestResult(
    binding: Boolean,
    store: PreviewStore,
    owner: String,
    identifier: MutableState<String>,
    password: MutableState<String>,
) =
    if (binding) {
        // Binding sends the trimmed e-mail plus the password exactly as typed, through the
        // authorized call.
        AccountRequests.authorized(store, owner) {
            CloudApi.request(
                "/auth/recovery-email/request",
                "POST",
                JSONObject().put("email", identifier.value.trim()).put(
                    "password",
                    password.value,
                ),
                it,
            )
        }
    } else {
        CloudApi.request("/auth/password-reset/request", "POST", JSONObject().put("identifier", identifier.value.trim()))
    }
