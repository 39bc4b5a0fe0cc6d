/*
 * Draws one private-space note card: a title, a plain-text preview of the note's HTML and a
 * right-aligned row of actions. Each button only passes the vault and this note, or the askErase
 * state, to a helper, so the card itself changes nothing.
 */
package com.drabevan.notes.feature

import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.PrivateVault

@Composable internal fun ColumnScope.PrivateSpaceCardContent(
    note: Note,
    vault: PrivateVault,
    trash: MutableState<Boolean>,
    askErase: MutableState<Note?>
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // A title that is empty or only whitespace shows the placeholder label instead of a blank
        // line.
        Text(note.title.ifBlank { "无标题" }, color = ink, fontSize = 17.sp)
        // The HTML is reduced to plain text, then cut to 150 characters before the three-line
        // limit applies, so a 400-character body shows only its first 150.
        Text(
            Html.fromHtml(note.html, Html.FROM_HTML_MODE_LEGACY).toString().take(150),
            color = muted,
            fontSize = 13.sp,
            maxLines = 3,
            modifier = Modifier.padding(top = 8.dp)
        )
        Row(Modifier.fillMaxWidth(), Arrangement.End) {
            // The trash flag decides which actions appear: restore and erase inside trash, pin
            // and delete outside it.
            if (trash.value) {
                // Restore saves a copy without trashAt, while the delete button below moves the
                // note to trash.
                TextButton(onClick = { saveNoteCopy(vault, note) }) { Text("恢复") }
                // Erase does not touch the vault here; it hands the note to askErase so the
                // caller's state decides what follows.
                TextButton(onClick = { askToEraseNote(note, askErase) }) { Text("清除") }
            } else {
                IconButton(onClick = { toggleNotePinned(vault, note) }) {
                    PinIcon(note)
                }
                IconButton(onClick = { trashNote(vault, note) }) {
                    Icon(Icons.Default.DeleteSweep, "删除")
                }
            }
        }
    }
}
