/*
 * Fixed Chinese labels as composable lambdas, each emitting one Text; button labels take a
 * RowScope receiver, the title does not.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val doneButton: @Composable RowScope.() -> Unit = {
    Text("完成")
}

internal val laterButton: @Composable RowScope.() -> Unit = {
    Text("稍后设置")
}

internal val reminderSettingsTitle: @Composable () -> Unit = {
    Text("提醒设置")
}

/**
 * Shows the same "Set up later" text as laterButton, as a separate value.
 */
internal val laterButtonSecond: @Composable RowScope.() -> Unit = {
    Text("稍后设置")
}

internal val checkedNextButton: @Composable RowScope.() -> Unit = {
    Text("我已检查，下一步")
}
