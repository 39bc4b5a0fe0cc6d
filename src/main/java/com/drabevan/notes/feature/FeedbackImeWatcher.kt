package com.drabevan.notes.feature

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.first

/**
 * The value watch returns is always 0, because first only yields an inset of zero.
 */
class FeedbackImeWatcher(
    private val feedbackIme: WindowInsets,
    private val feedbackDensity: Density,
) {
    // Suspends until the IME bottom inset drops to zero.
    suspend fun watch(): Int = snapshotFlow { feedbackIme.getBottom(feedbackDensity) }.first { it == 0 }
}
