/*
 * Walks the user through the list of reminder-related system settings from ReminderAccess.steps(),
 * one dialog per step, and can also report whether every step is already satisfied.
 * ReminderPermissionGuide keeps saveable flags (active, index, waiting, returned, pending). It
 * moves index forward when a step is granted, skipped or confirmed. Opening a step launches either
 * the runtime notification prompt or a settings intent and sets waiting. A launcher result, or a
 * pause followed by a resume, then calls checkReturn to test the step again. Past the last step, a
 * summary lists each step's status. Closing it stores the shown version and rebuilds reminders on
 * the IO dispatcher.
 */
package com.drabevan.notes.feature

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.ReminderAccess
import com.drabevan.notes.core.ReminderAccess.Step.AUTO_START
import com.drabevan.notes.core.ReminderAccess.Step.BATTERY
import com.drabevan.notes.core.ReminderAccess.Step.EXACT
import com.drabevan.notes.core.ReminderAccess.Step.FULL_SCREEN
import com.drabevan.notes.core.ReminderAccess.Step.NOTIFICATIONS
import com.drabevan.notes.core.ReminderAccess.Step.OEM_DISPLAY
import com.drabevan.notes.core.ReminderAccess.Step.QUIET_DISPLAY
import com.drabevan.notes.core.ReminderAccess.Step.RING_DISPLAY
import com.drabevan.notes.core.Reminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Channels are ensured before testing, so channel-based steps are checked against channels that
 * exist; the result is true only when ready holds for every step, and an empty step list also
 * gives true.
 */
fun reminderPermissionsGranted(context: Context): Boolean {
    ReminderAccess.ensureChannels(context)
    return ReminderAccess.steps().all { ReminderAccess.ready(context, it) }
}

/**
 * Any change of request to a positive value restarts the guide at the first step, while auto only
 * decides whether it opens by itself on first composition; onVisibilityChanged receives each
 * change of active and a final false when the guide leaves composition.
 */
@Composable
fun ReminderPermissionGuide(
    store: PreviewStore,
    request: Int = 0,
    auto: Boolean = true,
    onVisibilityChanged: (Boolean) -> Unit = {},
) {
    // store.context is used for preferences, readiness checks and settings intents, while
    // uiContext is kept only to find the hosting Activity for the rationale check.
    val context = store.context
    val uiContext = LocalContext.current
    val prefs = remember { ReminderAccess.preferences(context) }
    val steps = remember { ReminderAccess.steps() }
    // Opens by itself only when auto is true and the stored introduced-version is below 3; a
    // stored 3, or auto set to false, keeps it hidden until request changes.
    var active by rememberSaveable {
        mutableStateOf(auto && prefs.getInt("introduced-version", 0) < 3)
    }
    // Reading the callback through updated state lets both effects call the newest lambda without
    // being restarted when the caller passes a new one.
    val visibilityUpdate by rememberUpdatedState(onVisibilityChanged)
    LaunchedEffect(active) { visibilityUpdate(active) }
    DisposableEffect(Unit) { onDispose { visibilityUpdate(false) } }
    // May run past the end of steps, and a value of steps.size or more selects the summary dialog
    // instead of a step.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // True while a system prompt or settings screen is open for the current step; it hides the
    // step dialog and pauses the skip effect.
    var waiting by rememberSaveable { mutableStateOf(false) }
    // Set after the user comes back from a step, which is what reveals the confirm button for
    // steps that need review.
    var returned by rememberSaveable { mutableStateOf(false) }
    // Set once the app went to the background while a system screen was open.
    var pending by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the flags above, so the error text is dropped when the activity is
    // recreated.
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Every per-step flag is cleared so the next step starts fresh; the skip effect may then move
    // index further past steps that are already ready.
    fun moveNext() {
        waiting = false
        pending = false
        returned = false
        message = ""
        index += 1
    }

    // Writing 3 stops the guide from opening by itself again, and the reminder rebuild runs on the
    // IO dispatcher so the UI thread is not blocked.
    fun finish() {
        active = false
        waiting = false
        prefs.edit().putInt("introduced-version", 3).apply()
        scope.launch(Dispatchers.IO) { Reminders.rebuild(context, store, true) }
    }

    // Both launchers and the resume observer call this, and the waiting guard means only the first
    // of them acts, because waiting is cleared straight away.
    fun checkReturn() {
        if (!active || !waiting) return
        waiting = false
        returned = true
        pending = false
        // An index past the end yields null, and the function stops after the flags are reset.
        val current = steps.getOrNull(index) ?: return
        // Steps the system cannot report are confirmed by the user instead.
        if (ReminderAccess.needsReview(current)) return
        // On failure, index stays the same, so the same step dialog comes back with the message
        // and can be tried again.
        if (ReminderAccess.ready(context, current)) moveNext() else {
            message = "这项设置尚未开启。可以再试一次，也可以稍后设置。"
        }
    }

    // Both result callbacks ignore the returned value and test the step again through ready
    // instead.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { checkReturn() }
    val openSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { checkReturn() }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // pending needs an ON_PAUSE seen while waiting, so a resume that never followed a pause does
    // not count as coming back; the observer is removed when the lifecycle owner changes or the
    // guide is disposed.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && waiting) pending = true
            if (event == Lifecycle.Event.ON_RESUME && waiting && pending) checkReturn()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // A request of 0 never forces the guide open, and passing the same value again does not re-run
    // this effect because its key is unchanged.
    LaunchedEffect(request) {
        if (request > 0) {
            index = 0
            active = true
            waiting = false
            returned = false
            message = ""
        }
    }
    // Skip the steps that are already granted.
    LaunchedEffect(active, index, waiting) {
        if (!active || waiting) return@LaunchedEffect
        ReminderAccess.ensureChannels(context)
        // Example: if steps 0 and 1 are ready and step 2 is not, index goes from 0 to 2; if all
        // are ready, index reaches steps.size and the summary shows.
        while (index < steps.size && ReminderAccess.ready(context, steps[index])) index += 1
    }

    if (!active) return

    // Summary state: the confirm, later and dismiss actions all call finish.
    if (index >= steps.size) {
        AlertDialog(
            onDismissRequest = { finish() },
            confirmButton = { TextButton({ finish() }) { Text("完成") } },
            dismissButton = { TextButton({ finish() }) { Text("稍后") } },
            title = { Text("提醒设置") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text("已允许的自动跳过，稍后也可以在设置里继续。", color = muted, style = MaterialTheme.typography.bodySmall)
                    // Tapping a row jumps back to that step; if it is already ready, the skip
                    // effect moves past it again at once.
                    steps.forEachIndexed { stepIndex, step ->
                        TextButton(
                            onClick = {
                                index = stepIndex
                                returned = false
                                message = ""
                            },
                        ) {
                            val label = when (step) {
                                NOTIFICATIONS -> "到点通知"
                                EXACT -> "准时提醒"
                                QUIET_DISPLAY -> "无声横幅"
                                RING_DISPLAY -> "闹钟横幅"
                                FULL_SCREEN -> "锁屏卡片"
                                BATTERY -> "后台运行"
                                AUTO_START -> "自启动"
                                OEM_DISPLAY -> "后台弹出"
                            }
                            // Steps that need review get a separate pair of labels, because ready
                            // alone is not taken as proof for them.
                            val status = if (ReminderAccess.needsReview(step)) {
                                if (ReminderAccess.ready(context, step)) "已检查，需实测" else "需核对"
                            } else {
                                if (ReminderAccess.ready(context, step)) "已允许" else "待开启"
                            }
                            Text("$label · $status")
                        }
                    }
                }
            },
            modifier = Modifier.testTag("reminder-permission-guide"),
            containerColor = Color.White,
        )
        return
    }

    // index is within range here, because the summary branch above returns for any value of
    // steps.size or more.
    val step = steps[index]
    val title = when (step) {
        NOTIFICATIONS -> "允许通知"
        EXACT -> "允许准时提醒"
        QUIET_DISPLAY -> "无声提醒也能弹出"
        RING_DISPLAY -> "闹钟提醒能弹出"
        FULL_SCREEN -> "允许锁屏闹钟卡片"
        BATTERY -> "允许后台提醒"
        AUTO_START -> "清理后台后也能提醒"
        OEM_DISPLAY -> "允许其他应用上弹出"
    }
    val body = when (step) {
        NOTIFICATIONS -> "在待办到点时，通过通知和横幅提醒你。"
        EXACT -> "让手机系统在设定时间唤醒待办提醒。"
        QUIET_DISPLAY -> "打开“到点提醒（无声）”的横幅/悬浮通知、锁屏通知。它不响铃、不振动；横幅收起后，通知栏仍保留，直到你完成或关闭。"
        RING_DISPLAY -> "打开“闹钟弹出提醒”的横幅/悬浮通知、锁屏通知。手机可能把每个通知类别的开关分开设置。"
        FULL_SCREEN -> "锁屏时显示响铃待办的闹钟操作卡片。"
        BATTERY -> "减少熄屏和省电限制，便于后台到点提醒。"
        AUTO_START -> ReminderAccess.backgroundHelp()
        OEM_DISPLAY -> ReminderAccess.displayHelp()
    }

    fun openCurrent() {
        message = ""
        // The runtime prompt is used only on API 33 and later while the permission is still
        // denied; otherwise notifications go through the settings intents like the other steps.
        if (step == NOTIFICATIONS &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Follows baseContext links until it finds an Activity, giving null if there is none,
            // and a null forces the prompt branch.
            val activity = generateSequence(uiContext) { (it as? ContextWrapper)?.baseContext }
                .firstOrNull { it is Activity } as? Activity
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a lasting denial, so this saved flag tells those two cases apart.
            val requested = prefs.getBoolean("notification-requested", false)
            waiting = true
            // Once the system stops showing the prompt, only the settings screen can grant it.
            if (requested && activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                openSettings.launch(ReminderAccess.intents(context, step).first())
            } else {
                prefs.edit().putBoolean("notification-requested", true).apply()
                requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            return
        }

        waiting = true
        // any stops at the first intent whose launch does not throw, so later intents are used
        // only as fallbacks.
        val opened = ReminderAccess.intents(context, step).any {
            runCatching { openSettings.launch(it) }.isSuccess
        }
        // If no intent could be launched, the step is treated as returned so the review button can
        // still appear, together with a hint to check the app's settings.
        if (!opened) {
            waiting = false
            returned = true
            message = "这个系统没有可直接打开的入口。请在启明便签的应用设置中检查这项开关。"
        }
    }

    // While waiting, the step dialog is not drawn; only the notification step shows a card that
    // cannot be dismissed, placed at the top, with its title and body.
    if (waiting) {
        if (step == NOTIFICATIONS) {
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                        Column(Modifier.padding(20.dp)) {
                            Text(title, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(8.dp))
                            Text(body, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        return
    }

    // Dismissing this dialog ends the whole guide through finish, while the skip button only moves
    // on to the next step.
    AlertDialog(
        onDismissRequest = { finish() },
        confirmButton = {
            TextButton(::openCurrent) {
                Text(if (step == NOTIFICATIONS) "允许通知" else "打开设置")
            }
        },
        modifier = Modifier.testTag("reminder-permission-guide"),
        dismissButton = { TextButton(::moveNext) { Text("跳过") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Shows a 1-based position, for example index 2 of 8 steps gives "3/8".
                Text(
                    "提醒设置 ${index + 1}/${steps.size}",
                    color = muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(12.dp))
                Text(body)
                if (ReminderAccess.needsReview(step)) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "此开关由手机系统管理，便签不能替你开启或读取全部状态。检查后再点“我已检查”；找不到时可先跳过。",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (message.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(message, color = overdue)
                }
                // The confirm button appears only after the user has returned from the step.
                if (returned && ReminderAccess.needsReview(step)) {
                    TextButton(
                        onClick = {
                            val mediumOrBetter = when (step) {
                                QUIET_DISPLAY -> ReminderAccess.channelHigh(context, "lumi-timed-reminders")
                                RING_DISPLAY -> ReminderAccess.channelHigh(context, "lumi-alarm-alerts-v2")
                                else -> true
                            }
                            if (mediumOrBetter) {
                                ReminderAccess.markReviewed(context, step)
                                moveNext()
                            } else {
                                message = "这类通知仍未开启或重要程度较低，请先允许通知和横幅显示。"
                            }
                        },
                    ) { Text("我已检查") }
                }
            }
        },
        containerColor = Color.White,
    )
}
