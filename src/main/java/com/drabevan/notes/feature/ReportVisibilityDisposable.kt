/*
 * Reads the callback at dispose time, so the latest lambda receives false.
 */
package com.drabevan.notes.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** 销毁时报告为不可见。 */
private class ReportVisibilityDisposable(
    private val reportVisibility: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        reportVisibility.value.invoke(false)
    }
}
