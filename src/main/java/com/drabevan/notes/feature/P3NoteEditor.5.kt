package com.drabevan.notes.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
private fun TableInsertDialog(
    onClose: () -> Unit,
    onSave: (Int, Int) -> Unit,
) {
    // Both counts start at 3 and survive recomposition, but reset when the dialog leaves
    // composition and is shown again.
    val rows = remember { mutableIntStateOf(3) }
    val cols = remember { mutableIntStateOf(3) }
    // Dismissing with back or an outside tap calls only onClose, so the chosen counts are dropped.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSave(rowCount(rows), colCount(cols)) }) { Text("插入") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("取消") }
        },
        title = { Text("插入表格") },
        text = {
            Column {
                // Rows must stay at index 0 and columns at index 1, since the buttons below choose
                // which count to change by index.
                listOf("行" to rowCount(rows), "列" to colCount(cols)).forEachIndexed { index, pair ->
                    val (label, count) = pair
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$label数", modifier = Modifier.weight(1f))
                        // Row and column counts are kept between 1 and 10.
                        TextButton(onClick = {
                            if (index == 0) setRowCount(rows, maxOf(rowCount(rows) - 1, 1))
                            else setColCount(cols, maxOf(colCount(cols) - 1, 1))
                        }) { Text("-") }
                        Text("$count")
                        TextButton(onClick = {
                            if (index == 0) setRowCount(rows, minOf(rowCount(rows) + 1, 10))
                            else setColCount(cols, minOf(colCount(cols) + 1, 10))
                        }) { Text("+") }
                    }
                }
                Text("插入后点击单元格编辑，底部可增加或删除行列。", fontSize = 12.sp, color = muted)
            }
        },
    )
}

/**
 * Reading intValue during composition makes the dialog recompose when a count changes.
 */
private fun rowCount(state: MutableIntState): Int = state.intValue
private fun colCount(state: MutableIntState): Int = state.intValue
