/*
 * Wraps removal of a lifecycle observer as a Compose disposable effect result.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer stays registered on the owner and keeps receiving lifecycle
        // events after the effect leaves composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
