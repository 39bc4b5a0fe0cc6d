/*
 * Download byte counts; fraction clamps received/total to 0..1 and is 0 without a positive total.
 */
package com.drabevan.notes.core

data class DownloadProgress(
    val received: Long = 0L,
    val total: Long = 0L,
    val verifying: Boolean = false,
) {
    val fraction: Float
        get() = if (total > 0L) (received.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f
}
