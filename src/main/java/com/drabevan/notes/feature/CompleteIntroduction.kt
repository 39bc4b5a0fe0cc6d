/*
 * Moves guest content into the signed-in account on the IO dispatcher, then settles the
 * introduction. It clears authenticated, and then either raises the email recommendation after
 * registration or closes. busy stays true only around this work and is reset in finally. If
 * importGuest throws, finishIntroduction is skipped and the exception reaches the caller.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeIntroduction(
    busy: MutableState<Boolean>,
    store: PreviewStore,
    onClose: () -> Unit,
    authenticated: MutableState<Boolean>,
    register: MutableState<Boolean>,
    recommendEmail: MutableState<Boolean>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            store.importGuest()
        }
        finishIntroduction(
            onClose = onClose,
            authenticated = authenticated,
            register = register,
            recommendEmail = recommendEmail,
        )
    } finally {
        busy.value = false
    }
}

/**
 * After a sign-up the recovery-email recommendation is raised; any other sign-in closes the
 * introduction.
 */
private fun finishIntroduction(
    onClose: () -> Unit,
    authenticated: MutableState<Boolean>,
    register: MutableState<Boolean>,
    recommendEmail: MutableState<Boolean>,
) {
    authenticated.value = false
    if (register.value) recommendEmail.value = true else onClose()
}
