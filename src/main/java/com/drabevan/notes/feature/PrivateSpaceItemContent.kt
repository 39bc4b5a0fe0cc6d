/*
 * Renders the note at one index of a lazy list as a white rounded card, and passes the shared
 * trash, selection and erase states down to the card body. A tap goes to a selection helper that
 * also receives the trash flag.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

@Composable
internal fun LazyItemScope.PrivateSpaceItemContent(
    items: List<Note>,
    idx: Int,
    trash: MutableState<Boolean>,
    selected: MutableState<Note?>,
    vault: PrivateVault,
    askErase: MutableState<Note?>
) {
    // idx must be a valid index into items, or the lookup throws.
    val note: Note = items[idx]
    Card(
        onClick = fun () { selectNoteUnlessTrashed(note, trash, selected) },
        enabled = true,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = { PrivateSpaceCardContent(note, vault, trash, askErase) }
    )
}
