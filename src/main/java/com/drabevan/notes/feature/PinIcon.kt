/*
 * Draws a push-pin icon whose description and tint follow the note's pinned flag: privateAccent
 * when pinned, muted otherwise.
 */
package com.drabevan.notes.feature

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.drabevan.notes.core.Note

@Composable
internal fun PinIcon(note: Note) {
    Icon(
        Icons.Outlined.PushPin,
        contentDescription = if (note.pinned) "取消置顶" else "置顶",
        tint = if (note.pinned) privateAccent else muted,
    )
}
