/*
 * A no-argument callable that discards the shared manual preview by setting its state to null.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

class ManualPreviewClearAction(
    private val manualPreview: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        manualPreview.value = null
    }
}
