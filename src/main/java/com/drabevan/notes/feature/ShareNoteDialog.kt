package com.drabevan.notes.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values, so every recomposition passes the same lambda instance; the RowScope receiver
 * fits Material3 Button content slots.
 */
private val shareLabel: @Composable RowScope.() -> Unit = { Text("分享") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val cancelLabelRepeat: @Composable RowScope.() -> Unit = cancelLabel

private val viewEndLabel: @Composable RowScope.() -> Unit = { Text("查看末尾") }

internal val nextLabel: @Composable RowScope.() -> Unit = { Text("下一张") }

private val textLabel: @Composable RowScope.() -> Unit = { Text("文字") }

internal val longImageLabel: @Composable RowScope.() -> Unit = { Text("长图") }

private val wordDocLabel: @Composable RowScope.() -> Unit = { Text("Word 文档（可编辑 DOCX）") }
