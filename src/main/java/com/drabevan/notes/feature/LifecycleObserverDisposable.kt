package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * 移除生命周期观察器。
 * Returned from DisposableEffect; removes the observer when the effect leaves composition.
 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the same observer instance passed in, so the lifecycle stops holding it once the
        // effect is disposed.
        lifecycle.removeObserver(observer)
    }
}
