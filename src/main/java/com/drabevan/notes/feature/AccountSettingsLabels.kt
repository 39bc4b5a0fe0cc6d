/*
 * Holds fixed Chinese strings wrapped as composable lambdas, for the label, button-content, title
 * and text slots of the account settings screen and its dialogs. Lambdas with a RowScope receiver
 * fit button content slots, while those without a receiver fit label, title and text slots. The
 * muted and overdue colours are shared by several entries. Only the undated-position label does
 * work at composition time: it measures its text against the available width and picks a shorter
 * wording when needed.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each property is a lambda stored once in this object, so every caller gets the same instance and
 * nothing is rebuilt on recomposition.
 */
internal object AccountSettingsLabels {

    internal val currentPasswordLabel: @Composable () -> Unit =
            {
                Text("当前密码 / 临时密码")
            }

    internal val newPasswordLabel: @Composable () -> Unit =
            {
                Text("新密码")
            }

    internal val confirmPasswordLabel: @Composable () -> Unit =
            {
                Text("确认密码")
            }

    /**
     * The RowScope receiver is not used in the body; it only lets the lambda be passed where a
     * button expects row content.
     */
    internal val forgotPasswordButton: @Composable RowScope.() -> Unit =
            {
                Text("忘记密码？", color = muted)
            }

    internal val backToSettingsButton: @Composable RowScope.() -> Unit =
            {
                Text("返回设置")
            }

    // Falls back to the short label when the full one does not fit in one line.
    internal val undatedPositionLabel: @Composable BoxWithConstraintsScope.() -> Unit =
            {
                val measurer =
                    rememberTextMeasurer()
                val density =
                    LocalDensity.current
                val layout =
                    measurer.measure(
                        AnnotatedString("无时间待办的位置（默认最新在前）"),
                        TextStyle(fontSize = 13.sp),
                        softWrap = false
                    )
                Text(
                    if (layout.size.width > with(density) {
                            // The full label is measured unwrapped at 13.sp, matching the font
                            // size the Text draws with, and its pixel width is compared to
                            // maxWidth in pixels. For example, a measured 300 px against a 100 dp
                            // box at density 2.75 (275 px) picks the short wording. If the widths
                            // are equal, the full wording is kept, because the test is strictly
                            // greater. maxLines = 1 keeps even the short wording on one line.
                            maxWidth.roundToPx()
                        }
                    ) {
                        "无时间待办的位置"
                    } else {
                        "无时间待办的位置（默认最新在前）"
                    },
                    color = muted,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }

    internal val reminderSetupButton: @Composable RowScope.() -> Unit =
            {
                Text("设置提醒", fontSize = 14.sp)
            }

    /**
     * The icon and text share the overdue colour, with an 8 dp gap between them. The icon has a
     * null content description because the text beside it already names the action.
     */
    internal val logoutButton: @Composable RowScope.() -> Unit =
            {
                Icon(
                    Icons.Outlined.Logout,
                    null,
                    Modifier.size(19.dp),
                    overdue
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "退出账号",
                    color = overdue,
                    fontSize = 15.sp
                )
            }

    internal val widgetHelpGotItButton: @Composable RowScope.() -> Unit =
            {
                Text("知道了")
            }

    internal val widgetHelpTitle: @Composable () -> Unit =
            {
                Text("添加桌面小挂件")
            }

    /**
     * The "\n\n" pairs split one Text into three paragraphs without needing separate composables.
     */
    internal val widgetHelpText: @Composable () -> Unit =
            {
                Text("长按桌面空白处，进入小挂件或插件列表，找到“启明便签”。\n\n部分 OPPO 桌面的入口：卡片 → 全部卡片 → 列表底部的 # → 插件。精选服务中的搜索可能不包括插件。\n\n登录后显示当前账号的待办，退出后隐藏内容。不同桌面的入口名称可能不同。")
            }

    internal val syncTogetherButton: @Composable RowScope.() -> Unit =
            {
                Text("一起同步")
            }

    internal val syncAccountOnlyButton: @Composable RowScope.() -> Unit =
            {
                Text("只同步账号")
            }

    internal val syncLocalTitle: @Composable () -> Unit =
            {
                Text("同步本机内容？")
            }

    internal val syncLocalText: @Composable () -> Unit =
            {
                Text("把本机笔记、待办和图片加入当前账号，原本机内容仍保留。")
            }

    /**
     * Uses overdue, the same colour as the logout button, so the confirming action keeps the same
     * colour.
     */
    internal val logoutConfirmButton: @Composable RowScope.() -> Unit =
            {
                Text("退出", color = overdue)
            }

    internal val logoutCancelButton: @Composable RowScope.() -> Unit =
            {
                Text("取消")
            }

    internal val logoutTitle: @Composable () -> Unit =
            {
                Text("退出账号？")
            }
}
