package com.drabevan.notes.feature

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.NoteSkin
import com.drabevan.notes.core.OfflineEditor
import java.io.File
import kotlin.Pair
import kotlin.math.max

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun setInt(state: MutableIntState, value: Int) { state.intValue = value }
private fun setFile(state: MutableState<File?>, value: File) { state.value = value }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readCallback(state: State<() -> Unit>): () -> Unit = state.value

@Composable
private fun RowScope.formatLabel(text: String, level: Int) = Text(
    text, color = ink,
    fontSize = if (level == 0) 23.sp else 18.sp
)

private fun sizeSelected(editor: OfflineEditor, code: Int, expanded: MutableState<Boolean>) {
    editor.command("size", code)
    expanded.value = false
}

private fun applyHeading(editor: OfflineEditor, index: Int) {
    // Indexes 0–2 are headings, 3 is body, and anything higher is comment. The level sent is
    // one-based, so index 0 sends 1.
    val command = when { index < 3 -> "heading"; index == 3 -> "body"; else -> "comment" }
    editor.command(command, index + 1)
}

private fun commandPair(editor: OfflineEditor, pair: Pair<String, String>) = editor.command(pair.second)

private fun commandText(editor: OfflineEditor, command: String, text: MutableState<String>) {
    editor.command(text.value, command)
}

/**
 * Only the pair's string is sent, and the Int is ignored.
 */
private fun alignPair(editor: OfflineEditor, pair: Pair<Int, String>) = editor.command("align", pair.second)

@Composable
private fun SkinPattern(skin: NoteSkin, modifier: Modifier) {
    val context = LocalContext.current
    // Decoded only when the pattern changes, and null for every pattern except "dinosaur".
    val dinosaur = remember(skin.pattern) {
        if (skin.pattern == "dinosaur") BitmapFactory.decodeStream(context.assets.open("editor/dinosaur-v1.png")).asImageBitmap() else null
    }
    Canvas(modifier) {
        // The three line patterns use alpha 0.30, the rest 0.18. parseColor throws if the accent
        // string is not a valid colour.
        val color = Color(android.graphics.Color.parseColor(skin.accent)).copy(if (skin.pattern in listOf("grid", "lines", "dots")) .30f else .18f)
        val w = size.width; val h = size.height
        // Grid lines run to the larger of width and height so both axes are covered. The dinosaur
        // image is scaled to the full width, keeping its aspect ratio, and pinned to the bottom: a
        // 1000x500 image on a 400-wide canvas is drawn 200 high at y = h - 200. The scattered
        // patterns place 8 marks at 8–90% of the width and 15–87% of the height; for i = 1 that is
        // 45% and 38%.
        when (skin.pattern) {
            "grid" -> { var x = 0f; while (x < max(w,h)) { drawLine(color, Offset(x,0f), Offset(x,h), 1f); drawLine(color, Offset(0f,x), Offset(w,x), 1f); x += 30f } }
            "lines", "journal" -> { var y = 40f; while (y < h) { drawLine(color, Offset(0f,y), Offset(w,y), 1f); y += 36f } }
            "dots" -> { var x = 16f; while (x < w) { var y = 16f; while (y < h) { drawCircle(color, 1.8f, Offset(x,y)); y += 28f }; x += 28f } }
            "dinosaur" -> dinosaur?.let { val dw = w.toInt(); val dh = (dw.toFloat() * it.height / it.width).toInt(); drawImage(it, dstOffset = IntOffset(0, (h - dh).toInt()), dstSize = IntSize(dw, dh), alpha = .55f) }
            "" -> {}
            "rays", "rain", "waves" -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawLine(color, Offset(x,y), Offset(x + 28f, y + 48f), 4f) }
            "leaves", "flowers" -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawOval(color, Offset(x,y), Size(24f, 46f)) }
            else -> repeat(8) { i -> val x = w * (8 + (i * 37 % 83)) / 100f; val y = h * (15 + (i * 23 % 73)) / 100f; drawCircle(color, if (skin.pattern == "stars" || skin.pattern == "snow") 4f else 28f, Offset(x,y)) }
        }
    }
}
