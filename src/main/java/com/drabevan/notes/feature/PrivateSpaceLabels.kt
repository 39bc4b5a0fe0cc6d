/*
 * Supplies fixed Chinese-language composable slot lambdas for the private-notes screens: text
 * labels, button contents, dialog titles and bodies, and icons. Callers pass each value directly
 * into a Material 3 slot parameter instead of writing the lambda inline.
 */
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
 * Each val holds one lambda object, created when the object is first initialized, so every caller
 * and every recomposition receives that same instance.
 */
internal object PrivateSpaceLabels {
    val accountPasswordLabel: @Composable () -> Unit = {
        Text("便签账号密码")
    }

    val confirmPrivatePasswordLabel: @Composable () -> Unit = {
        Text("再次输入私密密码")
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these values
     * cannot be passed where a plain () -> Unit slot is expected.
     */
    val fingerprintUnlockButton: @Composable RowScope.() -> Unit = {
        Text("指纹解锁", color = privateAccent)
    }

    val forgotPrivatePasswordButton: @Composable RowScope.() -> Unit = {
        Text("忘记私密密码？", color = muted)
    }

    val backToUnlockButton: @Composable RowScope.() -> Unit = {
        Text("返回解锁", color = muted)
    }

    val loginButton: @Composable RowScope.() -> Unit = {
        Text("去登录")
    }

    val retryButton: @Composable RowScope.() -> Unit = {
        Text("重试", color = privateAccent)
    }

    /**
     * The second argument is the contentDescription read by accessibility services; privateAccent,
     * muted, overdue and ink are colors defined outside this object.
     */
    val enableFingerprintIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Fingerprint, "开启指纹", tint = privateAccent)
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("搜索私密笔记")
    }

    val restoreButton: @Composable RowScope.() -> Unit = {
        Text("恢复", color = privateAccent)
    }

    /**
     * This and deleteConfirmButton both use the overdue color for their permanent-delete actions.
     */
    val deleteForeverButton: @Composable RowScope.() -> Unit = {
        Text("彻底删除", color = overdue)
    }

    val moveToTrashIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, "移入私密回收站", tint = muted)
    }

    /**
     * No tint is given, so Icon falls back to its default, the LocalContentColor of the enclosing
     * component.
     */
    val newNoteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, "新建私密笔记")
    }

    val notesButton: @Composable RowScope.() -> Unit = {
        Text("笔记", color = ink)
    }

    val todosButton: @Composable RowScope.() -> Unit = {
        Text("待办", color = ink)
    }

    /**
     * This and the next three values fill one confirmation dialog's confirm, dismiss, title and
     * text slots; the four delete values below follow the same pattern.
     */
    val moveOutButton: @Composable RowScope.() -> Unit = {
        Text("移回普通笔记")
    }

    val moveOutCancelButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val moveOutTitle: @Composable () -> Unit = {
        Text("移回普通笔记？")
    }

    val moveOutText: @Composable () -> Unit = {
        Text("移出后可在普通页面搜索、同步和分享。")
    }

    val deleteConfirmButton: @Composable RowScope.() -> Unit = {
        Text("删除", color = overdue)
    }

    val deleteCancelButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteTitle: @Composable () -> Unit = {
        Text("彻底删除这篇笔记？")
    }

    val deleteText: @Composable () -> Unit = {
        Text("删除后无法从回收站恢复。")
    }
}
