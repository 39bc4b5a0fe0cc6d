package com.drabevan.notes.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.FormatAlignRight
import androidx.compose.material.icons.outlined.FormatColorFill
import androidx.compose.material.icons.outlined.FormatIndentDecrease
import androidx.compose.material.icons.outlined.FormatIndentIncrease
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.OfflineEditor

// This part of the file holds the OfflineFormatPanel composable, which lays out the
// formatting toolbar: headings, inline styles, font sizes, lists, alignment and colours.
// Members used here but declared in other parts of the file:
//   private fun applyHeadingLevel(editor: OfflineEditor, i: Int): Unit
//   @Composable private fun headingItemContent(s: String, i: Int, scope: RowScope)
//   private fun applyInlineStyle(editor: OfflineEditor, pair: Pair<String, String>): Unit
//   private fun applyFontSize(editor: OfflineEditor, size: Int, state: MutableState<Boolean>): Unit
//   private fun applyListStyle(editor: OfflineEditor, pair: Pair<ImageVector, String>): Unit
//   private fun applyAlignment(editor: OfflineEditor, pair: Pair<ImageVector, String>): Unit
//   private fun applyColor(editor: OfflineEditor, color: String, state: MutableState<String>): Unit
@Composable
private fun OfflineFormatPanel(
    editor: OfflineEditor,
) {
    // The state objects are kept as well as the delegated vars, because applyFontSize and
    // applyColor take the MutableState itself and can write it from outside this composable.
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val selectedToolState = remember { mutableStateOf("") }
    var selectedTool by selectedToolState
    Column(
        Modifier.padding(horizontal = 16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            // The position in this list is the value passed to applyHeadingLevel. Reordering or
            // inserting labels changes which level each button applies.
            listOf("标题", "副标题", "小标题", "正文", "注释").forEachIndexed { index, label ->
                TextButton(
                    onClick = { applyHeadingLevel(editor, index) },
                ) {
                    headingItemContent(label, index, this)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The first value of each pair is the glyph on the button and also picks its styling
            // below. The second is the key handed to applyInlineStyle.
            listOf("B" to "bold", "I" to "italic", "U" to "underline", "S" to "strike").forEach {
                TextButton(
                    onClick = { applyInlineStyle(editor, it) },
                    modifier = Modifier.weight(1f).background(NotesBg, RoundedCornerShape(9.dp)),
                ) {
                    Text(
                        it.first,
                        color = Ink,
                        fontSize = 23.sp,
                        fontStyle = if (it.first == "I") FontStyle.Italic else FontStyle.Normal,
                        fontWeight = if (it.first == "B") FontWeight.Bold else FontWeight.Normal,
                        textDecoration = when (it.first) {
                            "U" -> TextDecoration.Underline
                            "S" -> TextDecoration.LineThrough
                            else -> TextDecoration.None
                        },
                    )
                }
            }
            // The same weight(1f) as each style button makes the size picker a fifth equal-width
            // slot in the row.
            Box(Modifier.weight(1f)) {
                TextButton(
                    onClick = { menuOpen = true },
                    Modifier.fillMaxWidth().background(NotesBg, RoundedCornerShape(9.dp)),
                ) {
                    // "18px" is shown only when editor.state or its "active" object is absent. If
                    // "active" has no fontSize key, optString returns an empty string, so the
                    // label is just "⌄".
                    val size = editor.state?.optJSONObject("active")?.optString("fontSize") ?: "18px"
                    // For example, "24px" is shown as "24⌄".
                    Text(size.removeSuffix("px") + "⌄", color = Ink)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // These integers are passed straight to applyFontSize. Any size not listed
                    // here cannot be picked.
                    listOf(10, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48).forEach {
                        DropdownMenuItem(
                            text = { Text(it.toString()) },
                            onClick = { applyFontSize(editor, it, menuOpenState) },
                        )
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            listOf(
                Icons.Outlined.FormatListBulleted to "bullet",
                Icons.Outlined.FormatListNumbered to "number",
                Icons.Outlined.FormatIndentIncrease to "indent",
                Icons.Outlined.FormatIndentDecrease to "outdent",
            ).forEach {
                Action(
                    it.first,
                    when (it.second) {
                        "bullet" -> "无序列表"
                        "number" -> "有序列表"
                        "indent" -> "增加缩进"
                        else -> "减少缩进"
                    },
                ) { applyListStyle(editor, it) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            listOf(
                Icons.Outlined.FormatAlignLeft to "left",
                Icons.Outlined.FormatAlignCenter to "center",
                Icons.Outlined.FormatAlignRight to "right",
            ).forEach {
                // The description is the key plus a suffix, so "left" becomes "left对齐".
                Action(it.first, it.second + "对齐") { applyAlignment(editor, it) }
            }
            IconButton(
                onClick = { selectedTool = if (selectedTool == "highlight") "" else "highlight" },
                modifier = Modifier.semantics { contentDescription = "荧光笔颜色" },
            ) { Icon(Icons.Outlined.FormatColorFill, null) }
            IconButton(
                onClick = { selectedTool = if (selectedTool == "color") "" else "color" },
                modifier = Modifier.semantics { contentDescription = "文字颜色" },
            ) { Text("A", fontWeight = FontWeight.Bold, fontSize = 28.sp) }
        }
        // The label and swatch row are composed only while a tool is selected.
        if (selectedTool.isNotEmpty()) {
            Text(
                if (selectedTool == "highlight") "荧光笔颜色" else "文字颜色",
                Modifier.padding(top = 10.dp),
                color = Muted,
                fontSize = 13.sp,
            )
            Row(
                Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // The highlight palette has five swatches and the text palette has six. The row
                // spaces whichever list is chosen evenly.
                val colors = if (selectedTool == "highlight") {
                    listOf("#ffe36e", "#ffb6cf", "#b9edbf", "#a6ddff", "#d6b9ff")
                } else {
                    listOf("#171717", "#d74738", "#cb5f2a", "#4b795a", "#387eb8", "#8063a8")
                }
                colors.forEach {
                    Box(
                        Modifier.size(35.dp)
                            .background(Color(android.graphics.Color.parseColor(it)), CircleShape)
                            .clickable { applyColor(editor, it, selectedToolState) },
                    )
                }
            }
        }
        Text(
            "格式应用于选区；没有选区时作用于后续输入。标题与列表作用于当前段落。",
            Modifier.padding(12.dp),
            color = Muted,
            fontSize = 12.sp,
        )
    }
}
