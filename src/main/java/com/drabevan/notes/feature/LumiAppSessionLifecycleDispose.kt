/*
 * Ends a disposable effect by removing the observer from the owner's lifecycle and then calling
 * PrivateVault.lockAll, in that order.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.drabevan.notes.core.PrivateVault

class LumiAppSessionLifecycleDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        PrivateVault.lockAll()
    }
}
