/*
 * Shows a full-width dialog where the user draws freehand strokes and, on save, renders them into
 * a 1200×800 PNG plus a JSON array describing every stroke. Strokes are kept in normalized
 * coordinates, each axis a fraction of the canvas from 0 to 1, and width as a fraction of canvas
 * width. The same list therefore drives the on-screen Canvas, the bitmap and the saved JSON. A
 * drag builds an in-progress point list that becomes a Stroke when the drag ends, and undo and
 * redo move strokes between two state lists. Saving stores the PNG through privateVault when
 * given, otherwise in store.mediaDirectory, then hands the file name and JSON to onSave.
 */
package com.drabevan.notes.feature

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * onClose serves both the dialog's dismiss request and the close button, while a successful save
 * only calls onSave and leaves closing to the caller.
 */
@Composable
fun DoodleEditor(
    store: PreviewStore,
    onClose: () -> Unit,
    initial: String? = null,
    privateVault: PrivateVault? = null,
    onSave: (String, String) -> Unit,
) {
    // Seeds the stroke list from initial, treating null as an empty array. runCatching stops at
    // the first malformed entry: strokes parsed before it stay, and that entry and all later ones
    // are dropped.
    val strokes = remember {
        mutableStateListOf<Stroke>().apply {
            runCatching {
                val json = org.json.JSONArray(initial ?: "[]")
                // Caps loaded data at the same limits the drag handlers use: 100 strokes and 500
                // points per stroke.
                repeat(json.length().coerceAtMost(100)) { index ->
                    val item = json.getJSONObject(index)
                    val points = item.getJSONArray("points")
                    add(
                        Stroke(
                            points = List(points.length().coerceAtMost(500)) { pointIndex ->
                                val point = points.getJSONArray(pointIndex)
                                // Points are clamped into the unit square, so out-of-range input
                                // lands on the canvas edge, e.g. x 1.3 becomes 1.0. Width is
                                // clamped to 0.002–0.04, the range from the thinnest slider value
                                // up to the eraser width.
                                Offset(
                                    point.getDouble(0).toFloat().coerceIn(0f, 1f),
                                    point.getDouble(1).toFloat().coerceIn(0f, 1f)
                                )
                            },
                            color = androidx.compose.ui.graphics.Color(item.getInt("color")),
                            width = item.getDouble("width").toFloat().coerceIn(0.002f, 0.04f)
                        )
                    )
                }
            }
        }
    }
    // Acts as the redo stack. Undo pushes removed strokes here and redo pops them back. It is
    // emptied when a new stroke is committed or the drawing is cleared.
    val undo = remember { mutableStateListOf<Stroke>() }
    // Points of the stroke being drawn. Each change assigns a new list so that the state write
    // triggers a redraw.
    var currents by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var color by remember { mutableStateOf(ink) }
    // Pen width as a fraction of canvas width. For example, 0.004 on the 1200 px bitmap gives 4.8
    // px.
    var width by remember { mutableFloatStateOf(0.004f) }
    var eraser by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(16.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    TextButton(onClick = onClose) { Text("关闭") }
                    Text("涂鸦", Modifier.padding(top = 12.dp))
                    TextButton(
                        enabled = strokes.isNotEmpty(),
                        onClick = {
                            runCatching {
                                // These locals shadow the pen-width state, so inside this block
                                // width is the bitmap's 1200 px, not the slider value.
                                val width = 1200;
                                val height = 800
                                val bitmap =
                                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                val canvas = android.graphics.Canvas(bitmap)
                                canvas.drawColor(android.graphics.Color.WHITE)
                                val array = org.json.JSONArray()
                                strokes.forEach { stroke ->
                                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                        // Converts Compose's 0–1 float channels to 0–255 ints,
                                        // e.g. alpha 1.0 becomes 255. The packed int is what the
                                        // JSON stores and what Color(Int) reads back when loading.
                                        this.color = android.graphics.Color.argb(
                                            (stroke.color.alpha * 255).toInt(),
                                            (stroke.color.red * 255).toInt(),
                                            (stroke.color.green * 255).toInt(),
                                            (stroke.color.blue * 255).toInt()
                                        )
                                        // A stroke width of 0.004 becomes 0.004 × 1200 = 4.8 px
                                        // here.
                                        strokeWidth = stroke.width * width
                                        strokeCap = Paint.Cap.ROUND
                                        strokeJoin = Paint.Join.ROUND
                                        style = Paint.Style.STROKE
                                    }
                                    val path = Path()
                                    // The first point starts the path and each later point adds a
                                    // line segment. The x coordinate scales by 1200 and y by 800,
                                    // so (0.5, 0.25) maps to (600, 200).
                                    stroke.points.forEachIndexed { index, point ->
                                        if (index == 0) path.moveTo(
                                            point.x * width,
                                            point.y * height
                                        )
                                        else path.lineTo(point.x * width, point.y * height)
                                    }
                                    canvas.drawPath(path, paint)
                                    // Each stroke is written as an object with color, width and
                                    // points, where points is an array of [x, y] pairs. This is
                                    // the shape the loader at the top parses.
                                    array.put(
                                        org.json.JSONObject().put(
                                            "color",
                                            paint.color
                                        )
                                            .put("width", stroke.width).put(
                                                "points",
                                                org.json.JSONArray().apply {
                                                    stroke.points.forEach {
                                                        put(
                                                            org.json.JSONArray().put(it.x)
                                                                .put(it.y)
                                                        )
                                                    }
                                                })
                                    )
                                }
                                // The random name is used only for the plain-file branch. With a
                                // vault, it is replaced by whatever addMedia returns.
                                var filename = UUID.randomUUID().toString() + ".png"
                                if (privateVault != null) {
                                    val png = ByteArrayOutputStream()
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
                                    val bytes = png.toByteArray()
                                    try {
                                        // The PNG is first encoded into memory so the vault
                                        // receives raw bytes rather than a file.
                                        filename = privateVault.addMedia(bytes)
                                    } finally {
                                        // The byte copy is zeroed whether addMedia returns or
                                        // throws.
                                        bytes.fill(0)
                                    }
                                } else
                                    FileOutputStream(File(store.mediaDirectory, filename)).use {
                                        bitmap.compress(
                                            Bitmap.CompressFormat.PNG,
                                            100,
                                            it
                                        )
                                    }
                                // The bitmap is recycled only on this success path, just before
                                // the caller gets the final file name and the stroke JSON.
                                bitmap.recycle(); onSave(filename, array.toString())
                            }.onFailure {
                                // Any exception in the block, including one thrown from onSave,
                                // ends up here. The message is shown in red at the bottom of the
                                // dialog.
                                error = "涂鸦保存失败，请重试"
                            }
                        }
                    ) { Text("保存") }
                }
                // Draws the committed strokes plus a temporary Stroke built from currents with the
                // current tool. This way the stroke being dragged is visible before it is
                // committed. Drawing goes segment by segment with zipWithNext, so a stroke with a
                // single point draws nothing on screen.
                Canvas(
                    Modifier.fillMaxWidth().height(270.dp).background(Color.White)
                        .border(1.dp, muted.copy(0.2f))
                        .pointerInput(color, width, eraser) {
                            // The gesture block restarts whenever color, width or eraser changes.
                            // Drag positions are divided by the canvas size and clamped, so drags
                            // beyond the edge pin to 0 or 1. After 500 points, further drag events
                            // are ignored for that stroke.
                            detectDragGestures(
                                onDragStart = {
                                    currents = listOf(
                                        Offset(
                                            (it.x / size.width).coerceIn(0f, 1f),
                                            (it.y / size.height).coerceIn(0f, 1f)
                                        )
                                    )
                                },
                                onDrag = { c, _ ->
                                    c.consume(); if (currents.size < 500) currents =
                                    currents + Offset(
                                        (c.position.x / size.width).coerceIn(0f, 1f),
                                        (c.position.y / size.height).coerceIn(0f, 1f)
                                    )
                                },
                                onDragEnd = {
                                    if (strokes.size < 100 && currents.isNotEmpty() && strokes.sumOf { it.points.size } + currents.size <= 5000) {
                                        // A stroke is committed only if there are fewer than 100
                                        // strokes and the combined point count stays at or under
                                        // 5000. For example, 4800 existing points plus a 300-point
                                        // drag gives 5100, so that drag is discarded. Committing
                                        // empties the redo list.
                                        strokes.add(
                                            Stroke(
                                                currents,
                                                if (eraser) Color.White else color,
                                                if (eraser) 0.04f else width
                                            )
                                        ); undo.clear()
                                    }
                                    currents = emptyList()
                                },
                                onDragCancel = { currents = emptyList() })
                        }
                ) {
                    (strokes + Stroke(
                        currents,
                        if (eraser) Color.White else color,
                        if (eraser) 0.04f else width
                    )).forEach { s ->
                        s.points.zipWithNext().forEach { (a, b) ->
                            drawLine(
                                s.color,
                                Offset(a.x * size.width, a.y * size.height),
                                Offset(b.x * size.width, b.y * size.height),
                                s.width * size.width,
                                StrokeCap.Round
                            )
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    Arrangement.SpaceEvenly,
                    Alignment.Top
                ) {
                    // Tapping a swatch selects that color and also turns the eraser off.
                    listOf(
                        ink,
                        overdue,
                        gold,
                        androidx.compose.ui.graphics.Color(0xff4b795a),
                        androidx.compose.ui.graphics.Color(0xff387eb8)
                    ).forEach { c ->
                        Box(
                            Modifier.size(30.dp).background(c, CircleShape).clickable {
                                color = c; eraser = false
                            })
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    // The eraser does not remove strokes. It adds white strokes 0.04 wide, which
                    // are saved and undone like any other stroke.
                    TextButton({ eraser = !eraser }) { Text(if (eraser) "橡皮擦 ✓" else "橡皮擦") }
                    // Undo moves the last stroke onto the redo list. The button is disabled when
                    // there are no strokes, so removeAt never sees an empty list.
                    TextButton(
                        enabled = strokes.isNotEmpty(),
                        onClick = { undo.add(strokes.removeAt(strokes.lastIndex)) }) {
                        Icon(Icons.Default.Undo, null); Text("撤销")
                    }
                    // Redo re-adds the most recently undone stroke and is enabled only while the
                    // redo list has entries.
                    TextButton(
                        enabled = undo.isNotEmpty(),
                        onClick = { strokes.add(undo.removeAt(undo.lastIndex)) }) {
                        Icon(
                            Icons.Default.Redo,
                            null
                        ); Text("重做")
                    }
                }
                // The slider spans 0.002–0.018 and affects only the pen. The eraser always uses
                // 0.04.
                Slider(width, { width = it }, valueRange = 0.002f..0.018f)
                TextButton(
                    enabled = strokes.isNotEmpty(),
                    onClick = { confirmClear = true }) { Icon(Icons.Default.Delete, null); Text("清空") }
                if (error.isNotEmpty()) Text(error, color = overdue)
            }
        }
    }
    // Clearing asks for confirmation first, because both lists are emptied and the erased strokes
    // cannot be redone.
    if (confirmClear) AlertDialog(onDismissRequest = { confirmClear = false },
        confirmButton = {
            TextButton({
                // Both the strokes and the redo list are emptied, and the dialog is closed.
                strokes.clear(); undo.clear(); confirmClear = false
            }) { Text("清空") }
        },
        dismissButton = {
            TextButton({
                confirmClear = false
            }) { Text("取消") }
        },
        title = { Text("清空涂鸦？") },
        text = { Text("当前手写内容将被删除。") })
}
