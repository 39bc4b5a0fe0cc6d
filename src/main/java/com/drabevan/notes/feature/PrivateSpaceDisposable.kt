/*
 * Cleanup result for a DisposableEffect: it cancels any pending biometric signal, then locks the
 * vault.
 */
package com.drabevan.notes.feature

import android.os.CancellationSignal
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.drabevan.notes.core.PrivateVault

internal class PrivateSpaceDisposable(
    private val vault: PrivateVault,
    private val biometric: MutableState<CancellationSignal?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null signal skips the cancel, but the lock still runs.
        biometric.value?.cancel(); vault.lock()
    }
}
