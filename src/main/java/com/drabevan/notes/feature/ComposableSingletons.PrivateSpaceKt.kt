package com.drabevan.notes.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda lives once in this object, so every caller shares one instance instead of building a
 * new one on each composition. Sharing works because none captures call-site state; they read only
 * constant text, icons and top-level colours. The name stays apart from the class the Compose
 * compiler generates for PrivateSpace.kt itself (ComposableSingletons$PrivateSpaceKt).
 */
internal object PrivateSpaceSingletons {
    val lambda_neg1990625377: @Composable () -> Unit = {
        Text("便签账号密码")
    }

    val lambda_1285206358: @Composable () -> Unit = {
        Text("再次输入私密密码")
    }

    /**
     * A RowScope receiver fits slots that lay content out in a row, such as button bodies. The
     * plain () -> Unit lambdas fit title, text, label or icon slots.
     */
    val lambda_neg1070782315: @Composable RowScope.() -> Unit = {
        Text("指纹解锁", color = privateAccent)
    }

    val lambda_1816367418: @Composable RowScope.() -> Unit = {
        Text("忘记私密密码？", color = muted)
    }

    val lambda_neg1684072925: @Composable RowScope.() -> Unit = {
        Text("返回解锁", color = muted)
    }

    val lambda_1237101147: @Composable RowScope.() -> Unit = {
        Text("去登录")
    }

    val lambda_neg676771863: @Composable RowScope.() -> Unit = {
        Text("重试", color = privateAccent)
    }

    /**
     * The second Icon argument is the content description read by screen readers. Keep it when
     * swapping the icon.
     */
    val lambda_neg837599224: @Composable () -> Unit = {
        Icon(Icons.Outlined.Fingerprint, "开启指纹", tint = privateAccent)
    }

    val lambda_neg118410716: @Composable () -> Unit = {
        Text("搜索私密笔记")
    }

    val lambda_neg631563715: @Composable RowScope.() -> Unit = {
        Text("恢复", color = privateAccent)
    }

    val lambda_neg1747241562: @Composable RowScope.() -> Unit = {
        Text("彻底删除", color = overdue)
    }

    val lambda_neg2003925636: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, "移入私密回收站", tint = muted)
    }

    val lambda_neg1654072541: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, "新建私密笔记")
    }

    val lambda_neg753643489: @Composable RowScope.() -> Unit = {
        Text("笔记", color = ink)
    }

    val lambda_neg1786360170: @Composable RowScope.() -> Unit = {
        Text("待办", color = ink)
    }

    val lambda_neg1956502059: @Composable RowScope.() -> Unit = {
        Text("移回普通笔记")
    }

    val lambda_neg1053581481: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val lambda_neg27911268: @Composable () -> Unit = {
        Text("移回普通笔记？")
    }

    val lambda_neg1723934627: @Composable () -> Unit = {
        Text("移出后可在普通页面搜索、同步和分享。")
    }

    val lambda_neg750435316: @Composable RowScope.() -> Unit = {
        Text("删除", color = overdue)
    }

    val lambda_neg627153650: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val lambda_1494410259: @Composable () -> Unit = {
        Text("彻底删除这篇笔记？")
    }

    val lambda_neg591432556: @Composable () -> Unit = {
        Text("删除后无法从回收站恢复。")
    }
}
