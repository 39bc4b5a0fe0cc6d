package com.drabevan.notes.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.ReminderAccess
import com.drabevan.notes.core.TimeCandidate
import com.drabevan.notes.core.TimeParser
import com.drabevan.notes.core.Todo
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The repeat rules Recurrence.next knows; anything else never repeats.
private val repeatChoices = listOf("仅一次", "每天", "每周", "每月", "每年", "工作日")
/**
 * This list is indexed by dayOfWeek.value - 1, so Monday is at 0 and Sunday at 6.
 */
private val weekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * New (todo == null) or existing todo in a MotionDialog. due is an ISO local date-time in the
 * todo's zone; onSaved(id) follows a save once the exit motion has played.
 */
@Composable
fun TodoEditor(store: PreviewStore, todo: Todo?, onClose: () -> Unit, onSaved: (String) -> Unit) {
    // The context is needed only by ReminderAccess.missing.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val motionDelay = motionExitMillis()
    val motion = remember { mutableStateOf(true) }
    val initial = remember { todo?.due?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() } }
    var text by remember { mutableStateOf(todo?.text.orEmpty()) }
    var date by remember { mutableStateOf(initial?.toLocalDate()) }
    // The wheels keep a time even while no date is set; 9:00 until one is picked.
    var hour by remember { mutableStateOf(initial?.hour ?: 9) }
    var minute by remember { mutableStateOf(initial?.minute ?: 0) }
    var repeat by remember { mutableStateOf(todo?.repeat ?: "仅一次") }
    var alarm by remember { mutableStateOf(todo?.alarm ?: false) }
    var timeSource by remember { mutableStateOf(todo?.timeSource ?: "manual") }
    // Holds the chip that is waiting for a morning or afternoon answer; null when no answer is
    // pending.
    var ambiguous by remember { mutableStateOf<TimeCandidate?>(null) }
    // "save" or "delete" while asking whether the change reaches the later todos of the series.
    var asking by remember { mutableStateOf<String?>(null) }
    // The text is parsed again only when it changes.
    val candidates = remember(text) { TimeParser.parse(text) }
    // due is null whenever date is null, even though hour and minute keep their values.
    val due = date?.atTime(hour, minute)
    // The keys are whether a due time exists and alarm, so changing the day or time alone does not
    // re-check. With no due time, no warnings are shown.
    val missing = remember(due != null, alarm) { if (due != null) ReminderAccess.missing(context, alarm) else emptyList() }
    val firstDay = remember { minOf(LocalDate.now(), date ?: LocalDate.now()) }
    // 0..365 is inclusive, which gives 366 days. A date beyond that range is not in days, so
    // indexOf returns -1 and no day is highlighted.
    val days = remember(firstDay) { (0L..365L).map { firstDay.plusDays(it) } }
    val dayWheel = rememberLazyListState()
    val hourWheel = rememberLazyListState()
    val minuteWheel = rememberLazyListState()

    // Every way of cancelling goes through the exit motion before onClose runs.
    fun close() { scope.launch { todoEditorFinish(motionDelay, onClose, motion) } }

    fun save(future: Boolean) {
        val dueText = due?.toString()
        val saved = (todo ?: Todo(text = "")).copy(
            text = text.trim(),
            due = dueText,
            repeat = repeat,
            alarm = alarm,
            timeSource = timeSource,
            // A moved due time starts the rule again from the new time.
            anchor = todo?.anchor?.takeIf { dueText == todo?.due },
        )
        // The store write finishes before the motion starts, and onClose runs before onSaved
        // receives the saved id.
        scope.launch {
            withContext(Dispatchers.IO) { store.saveTodo(saved, future) }
            todoEditorFinish(motionDelay, { onClose(); onSaved(saved.id) }, motion)
        }
    }

    fun delete(series: Boolean) {
        val id = todo?.id ?: return
        scope.launch {
            withContext(Dispatchers.IO) { store.deleteTodo(id, series) }
            todoEditorFinish(motionDelay, onClose, motion)
        }
    }

    // afternoon = true adds 12 to hours below 12, so 3:00 becomes 15:00. false maps 12 to 0, so
    // 12:30 becomes 0:30, and leaves other hours unchanged. null keeps the parsed hour. When the
    // candidate has no time, only the date changes and the wheels keep their hour and minute.
    fun pick(candidate: TimeCandidate, afternoon: Boolean? = null) {
        date = candidate.date
        candidate.time?.let { time ->
            hour = when (afternoon) {
                true -> if (time.hour < 12) time.hour + 12 else time.hour
                false -> if (time.hour == 12) 0 else time.hour
                null -> time.hour
            }
            minute = time.minute
        }
        timeSource = "parsed"
        ambiguous = null
    }

    // Each wheel shows three 40dp rows in its 120dp height, and it scrolls to the item before the
    // selected one. For example, hour 9 scrolls to item 8. Index 0 is coerced to 0, and the day
    // index is also kept within days.
    LaunchedEffect(date) { date?.let { scrollTimeWheelToItem(dayWheel, (ChronoUnit.DAYS.between(firstDay, it).toInt() - 1).coerceIn(0, days.lastIndex)) } }
    LaunchedEffect(hour) { scrollTimeWheelToItem(hourWheel, (hour - 1).coerceAtLeast(0)) }
    LaunchedEffect(minute) { scrollTimeWheelToItem(minuteWheel, (minute - 1).coerceAtLeast(0)) }

    // Without DialogProperties this uses the default dialog width, unlike the calendar.
    MotionDialog(onDismissRequest = { close() }, visible = motion.value) {
        val dialogView = LocalView.current
        val inputFocus = remember { FocusRequester() }
        val dialogKeyboard = LocalSoftwareKeyboardController.current
        LaunchedEffect(Unit) { if (todo == null) showTodoEditorKeyboard(dialogView, inputFocus, dialogKeyboard) }
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                Text(if (todo == null) "新建待办" else "编辑待办", color = ink, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    text, { text = it },
                    Modifier.fillMaxWidth().padding(top = 12.dp).focusRequester(inputFocus),
                    placeholder = { Text("要做什么？", color = muted) },
                )
                // The chip row exists only while the parser finds at least one candidate.
                if (candidates.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    candidates.forEach { candidate ->
                        AssistChip(onClick = { if (candidate.ambiguous) ambiguous = candidate else pick(candidate) }, label = { Text(candidate.label) })
                    }
                }
                // An ambiguous chip is not applied straight away. This row waits for a morning or
                // afternoon answer, which then goes through pick.
                ambiguous?.let { candidate ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${candidate.date} ${candidate.time}", color = muted, style = MaterialTheme.typography.bodySmall)
                        TextButton({ pick(candidate, false) }) { Text("上午") }
                        TextButton({ pick(candidate, true) }) { Text("下午") }
                    }
                }
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The time is written as date plus a zero-padded time, for example 9:05 shows
                    // as "09:05".
                    Text(due?.let { "${it.toLocalDate()} %02d:%02d".format(it.hour, it.minute) } ?: "未设时间", color = if (due == null) muted else ink, modifier = Modifier.weight(1f))
                    // Clearing sets only date to null. hour and minute stay, so choosing a day
                    // again brings back the last time.
                    if (date != null) TextButton({ date = null; timeSource = "manual" }) { Text("清除时间", color = muted) }
                }
                Row(Modifier.fillMaxWidth().height(120.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // -1 means no row is highlighted, both when there is no date and when the date
                    // is outside days.
                    TimeWheel(dayWheel, days.size, date?.let(days::indexOf) ?: -1, Modifier.weight(2f), { index ->
                        val day = days[index]
                        "${day.monthValue}月${day.dayOfMonth}日 周${weekdayNames[day.dayOfWeek.value - 1]}"
                    }) { date = days[it]; timeSource = "manual" }
                    // Without a date, neither the hour nor the minute wheel highlights a row.
                    // Picking an hour or minute when no date is set uses today.
                    TimeWheel(hourWheel, 24, if (date == null) -1 else hour, Modifier.weight(1f), { "%02d".format(it) }) {
                        hour = it; if (date == null) date = LocalDate.now(); timeSource = "manual"
                    }
                    TimeWheel(minuteWheel, 60, if (date == null) -1 else minute, Modifier.weight(1f), { "%02d".format(it) }) {
                        minute = it; if (date == null) date = LocalDate.now(); timeSource = "manual"
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    repeatChoices.forEach { choice ->
                        FilterChip(repeat == choice, { repeat = choice }, label = { Text(choice) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold.copy(alpha = 0.2f)))
                    }
                }
                // The whole row handles the toggle with the Switch role. The Switch itself has a
                // null callback, so a tap is handled only once.
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp).toggleable(alarm, role = Role.Switch) { alarm = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("闹钟提醒", color = ink, modifier = Modifier.weight(1f))
                    Switch(alarm, null, colors = SwitchDefaults.colors(checkedTrackColor = gold))
                }
                // Each item that ReminderAccess reports as missing is shown as a red line.
                missing.forEach { Text(it, color = overdue, style = MaterialTheme.typography.bodySmall) }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (todo != null) TextButton({ if (todo.series != null) asking = "delete" else delete(false) }) { Text("删除", color = overdue) }
                    Spacer(Modifier.weight(1f))
                    TextButton({ close() }) { Text("取消", color = muted) }
                    // Save is enabled only when the text is not blank, and the stored text is
                    // trimmed.
                    TextButton({ if (todo?.series != null) asking = "save" else save(false) }, enabled = text.isNotBlank()) { Text("保存", color = if (text.isNotBlank()) gold else muted) }
                }
            }
        }
        // "All later" passes true and "only this one" passes false. Dismissing the dialog only
        // clears asking, so nothing is saved or deleted.
        asking?.let { action ->
            AlertDialog(
                onDismissRequest = { asking = null },
                title = { Text(if (action == "delete") "删除重复待办" else "修改重复待办") },
                confirmButton = { TextButton({ asking = null; if (action == "delete") delete(true) else save(true) }) { Text("以后全部") } },
                dismissButton = { TextButton({ asking = null; if (action == "delete") delete(false) else save(false) }) { Text("仅此一条") } },
            )
        }
    }
}

// One column of the time wheel; a tap picks the item, the caller scrolls it into place.
@Composable
private fun TimeWheel(state: LazyListState, count: Int, selected: Int, modifier: Modifier, label: (Int) -> String, onPick: (Int) -> Unit) {
    // A selected value of -1 matches no index, so every row is drawn muted. Each row is 40dp tall,
    // which is what the scroll offsets above rely on.
    LazyColumn(modifier.background(todoBg, RoundedCornerShape(12.dp)), state) {
        items(count) { index ->
            Box(Modifier.fillMaxWidth().height(40.dp).clickable { onPick(index) }, contentAlignment = Alignment.Center) {
                Text(label(index), color = if (index == selected) gold else muted, style = if (index == selected) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
