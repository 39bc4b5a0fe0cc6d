package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

import com.drabevan.notes.core.AccountRequests
import com.drabevan.notes.core.CloudApi
import com.drabevan.notes.core.PreviewStore

import org.json.JSONObject

/**
 * Verifies the challenge code: when binding, the recovery e-mail is confirmed for the signed-in
 * owner; otherwise the password reset is completed with the new password.
 */
internal fun finishRequest(
    binding: Boolean,
    store: PreviewStore,
    owner: String,
    challenge: MutableState<String>,
    code: MutableState<String>,
    next: MutableState<String>,
) = JSONObject()
    .put("challenge", challenge.value)
    .put(
        "code",
        code.value,
    ).let { body ->
        if (binding) {
            // Binding goes through AccountRequests.authorized, whose lambda argument becomes the
            // fourth request parameter; body holds only challenge and code.
            AccountRequests.authorized(store, owner) {
                CloudApi.request("/auth/recovery-email/verify", "POST", body, it)
            }
        } else {
            // The reset path sends no such argument. put adds to the same JSONObject, giving
            // challenge, code and new_password; code is sent untrimmed.
            CloudApi.request(
                "/auth/password-reset/confirm",
                "POST",
                body.put(
                    "new_password",
                    next.value,
                ),
            )
        }
    }
