/*
 * Fixed Chinese labels wrapped as composable lambdas, each emitting a single Text; the RowScope
 * ones fit a Material3 button content slot.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openNotificationSettingsButton: @Composable RowScope.() -> Unit = {
    Text("打开通知设置")
}

internal val gotItButton: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

/**
 * Has no RowScope receiver, so it fits a plain composable slot such as a title.
 */
internal val alarmPopupTitle: @Composable () -> Unit = {
    Text("闹钟弹出提醒")
}

internal val openAppSettingsButton: @Composable RowScope.() -> Unit = {
    Text("打开应用设置")
}
