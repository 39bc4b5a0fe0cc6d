/*
 * Packages the finish step as a () -> Unit value. The constructor captures the binding flag,
 * scope, state holders, success callback, store and owner, and each invocation forwards all twelve
 * of them to finish.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

import com.drabevan.notes.core.PreviewStore

import kotlinx.coroutines.CoroutineScope

internal class AccountEmailFinishAction(
    private val binding: Boolean,
    private val scope: CoroutineScope,
    private val next: MutableState<String>,
    private val confirm: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onSuccess: () -> Unit,
    private val store: PreviewStore,
    private val owner: String,
    private val challenge: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so finish reads their current contents
     * rather than a snapshot taken at construction.
     */
    override fun invoke() {
        finish(
            binding,
            scope,
            next,
            confirm,
            message,
            busy,
            onSuccess,
            store,
            owner,
            challenge,
            code,
            password
        )
    }
}
