/*
 * Shows a dialog that helps the user find the system settings that let alarm reminders appear as
 * banners or on the lock screen. currentNotificationGuide reads the device manufacturer and brand
 * and picks a starting index into notificationGuides. The composable keeps the selected index and
 * the dropdown's open state, and shows the matching steps. Its two settings buttons call
 * openSettings, which tries the notification settings page, then the app details page, then falls
 * back to a toast.
 */
package com.drabevan.notes.feature

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each entry pairs a menu label with its step text. currentNotificationGuide returns fixed
 * positions 0 to 5 in this list, so reordering or removing entries changes which guide a device
 * gets; the last entry catches any unmatched device.
 */
private val notificationGuides = listOf(
    NotificationGuide(
        name = "小米 / Redmi",
        steps = "1. 在应用设置的权限管理或其他权限中，允许启明便签“后台弹出界面/页面”和“锁屏显示”。\n\n" +
            "2. 在通知设置允许通知，开启“悬浮/横幅通知”和锁屏通知；分别检查无声提醒与闹钟类别。\n\n" +
            "3. 允许“自启动/后台自启动”，在本应用省电策略选择“无限制”。后台弹出和自启动是两项不同设置，清理后台后提醒需要自启动。",
    ),
    NotificationGuide(
        name = "OPPO / 一加 / realme",
        steps = "1. 允许通知，分别开启无声提醒与闹钟类别的“横幅通知”和“锁屏通知”。\n\n" +
            "2. 如有“发送全屏通知/锁屏上方显示”，允许闹钟提醒。\n\n" +
            "3. 系统设置 → 应用 → 自启动，允许启明便签；如有关联启动也检查它。在本应用耗电管理允许后台活动。名称因版本而异。",
    ),
    NotificationGuide(
        name = "vivo / iQOO",
        steps = "1. 在通知设置中允许通知，开启“悬浮通知”和“锁屏通知”。\n\n" +
            "2. 部分机型还需在权限管理中，允许启明便签“后台弹出界面”。\n\n" +
            "3. 熄屏提醒延迟时，在本应用的电池或后台管理中检查后台运行限制。",
    ),
    NotificationGuide(
        name = "华为 / 荣耀",
        steps = "1. 在通知管理中允许通知，开启“横幅”和“锁屏通知”。\n\n" +
            "2. 熄屏提醒延迟时，在本应用的启动管理或电池设置中检查“允许后台活动”。\n\n" +
            "3. 如果系统提供全屏提醒选项，按需要允许闹钟提醒。",
    ),
    NotificationGuide(
        name = "三星",
        steps = "1. 在本应用的通知设置中允许通知，检查“弹出通知”或“通知弹出窗口风格”。\n\n" +
            "2. 按喜好选择简洁或详细弹出样式，并允许锁屏通知。\n\n" +
            "3. 熄屏提醒延迟时，检查本应用是否被限制后台运行或加入休眠应用。",
    ),
    NotificationGuide(
        name = "其他 Android 手机",
        steps = "1. 在本应用的通知设置中允许通知，开启“横幅通知”“悬浮通知”或“弹出通知”。\n\n" +
            "2. 在权限管理中检查是否有“后台弹出”或“锁屏显示”，需要时开启。\n\n" +
            "3. 熄屏提醒延迟时，检查本应用的后台运行和电池限制；如有全屏通知选项，按需要允许。",
    ),
)

/**
 * Groups are checked top to bottom and the first keyword found wins, so a string holding keywords
 * from two groups gets the earlier index; for example an id of "acme acme" matches nothing and
 * returns 5.
 */
private fun currentNotificationGuide(): Int {
    // Joining both build fields means a keyword found in either the manufacturer or the brand is
    // enough, and lowercasing makes the match ignore case.
    val id = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
    return when {
        listOf("xiaomi", "redmi", "poco").any(id::contains) -> 0
        listOf("oppo", "oneplus", "realme").any(id::contains) -> 1
        listOf("vivo", "iqoo").any(id::contains) -> 2
        listOf("huawei", "honor").any(id::contains) -> 3
        // Every returned value must stay below the size of notificationGuides, or the indexed
        // lookups in the dialog would throw.
        id.contains("samsung") -> 4
        else -> 5
    }
}

@Composable
fun NotificationDisplayHelp(context: Context, onClose: () -> Unit) {
    // The detected index seeds the state only on the first composition; after that, a menu choice
    // replaces it for as long as the dialog stays composed.
    var guide by remember { mutableIntStateOf(currentNotificationGuide()) }
    var expanded by remember { mutableStateOf(false) }
    // A tap outside or the back gesture calls onClose, just like the dismiss button does.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("闹钟提醒可能没有显示") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("想在其他应用或锁屏时看到闹钟，请检查以下设置。", fontSize = 14.sp, color = ink)
                // The Box gives the DropdownMenu an anchor, so the menu opens at the button's
                // position.
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(
                        onClick = { expanded = true },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("机型指引：${notificationGuides[guide].name} ▾") }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // The stored index comes straight from the list's own positions, so a user
                        // choice is always a valid index.
                        notificationGuides.forEachIndexed { index, item ->
                            DropdownMenuItem(
                                text = { Text(item.name) },
                                onClick = {
                                    guide = index
                                    expanded = false
                                },
                            )
                        }
                    }
                }
                // Changing guide recomposes this text with the selected entry's steps.
                Text(notificationGuides[guide].steps, fontSize = 14.sp, color = ink)
                Spacer(Modifier.height(12.dp))
                Text(
                    "未开启闹钟的待办也会到点提醒。在通知类别中找到“到点提醒（无声）”，允许横幅/悬浮通知；它默认不响铃、不振动。",
                    fontSize = 14.sp,
                    color = ink,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "名称和入口随系统版本而异，找不到时可在系统设置搜索这些关键词。勿扰或省电设置也可能影响提醒。",
                    fontSize = 12.sp,
                    color = muted,
                )
                // Passing false opens the app details page directly, so no notification page is
                // tried first.
                TextButton(
                    onClick = { openSettings(context, false) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("应用设置 / 权限") }
            }
        },
        confirmButton = {
            TextButton(onClick = { openSettings(context, true) }) { Text("通知设置") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("知道了") } },
        containerColor = Color.White,
    )
}

// 打开本应用的通知设置（channel 为 true）或应用详情页；通知设置打不开时退回应用详情页，都打不开则提示用户。
@Suppress("InlinedApi")
private fun openSettings(context: Context, channel: Boolean) {
    // This app details intent is built every time because it is both the false case and the
    // fallback when the notification page fails.
    val app = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_ACTIVITY_NEW_TASK is set on both intents because the context passed in may not be an
    // Activity.
    val target = if (channel) Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else app
    // runCatching turns any launch failure, such as no activity handling the intent, into a
    // result; on success the function stops here.
    if (runCatching { context.startActivity(target) }.isSuccess) return
    // When channel is false, target already was the details page, so a failure means there is
    // nothing left to try and the toast shows at once; when true, the details page is tried once,
    // and the toast shows only if that launch fails too.
    if (!channel || runCatching { context.startActivity(app) }.isFailure) {
        Toast.makeText(context, "请在系统设置中找到启明便签，按教程检查提醒权限", Toast.LENGTH_LONG).show()
    }
}
