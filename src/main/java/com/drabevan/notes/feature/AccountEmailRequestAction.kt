/*
 * Packages the request step as a () -> Unit value. The constructor captures the scope, the state
 * holders, the binding flag, the store, the owner and the cooldown counter, and each invocation
 * forwards all ten to request.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.drabevan.notes.core.PreviewStore

import kotlinx.coroutines.CoroutineScope

internal class AccountEmailRequestAction(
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
    override fun invoke() {
        // The class keeps no state between calls, so every invocation is a fresh request call with
        // the same captured holders.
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
