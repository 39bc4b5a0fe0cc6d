/*
 * Gives a separate () -> Unit object that calls request with the same ten arguments, in the same
 * order, as AccountEmailRequestAction, so a resend follows the same path, including the binding
 * branch.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.drabevan.notes.core.PreviewStore

import kotlinx.coroutines.CoroutineScope

/**
 * Same forwarding as AccountEmailRequestAction; each instance captures its own holders and flag.
 */
internal class AccountEmailResendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val binding: Boolean,
    private val store: PreviewStore,
    private val owner: String,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
    private val challenge: MutableState<String>,
    private val cooldown: MutableIntState,
) : () -> Unit {
    /**
     * If both actions are built from the same holders, request works on one shared set of busy,
     * message, challenge and cooldown state, whichever action fires.
     */
    override fun invoke() {
        request(
            scope,
            busy,
            message,
            binding,
            store,
            owner,
            identifier,
            password,
            challenge,
            cooldown
        )
    }
}
