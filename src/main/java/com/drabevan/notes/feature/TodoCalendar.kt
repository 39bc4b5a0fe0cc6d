package com.drabevan.notes.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Todo
import com.drabevan.notes.core.WidgetLayout
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Plays the calendar's exit motion, as todoEditorFinish does for the editor, then runs block.
internal fun calendarFinish(scope: CoroutineScope, motionDelay: Long, motion: MutableState<Boolean>, block: () -> Unit) {
    scope.launch { todoEditorFinish(motionDelay, block, motion) }
}

/**
 * A month of days, marking those that have todos, and the todos of the chosen day. Opening a todo
 * plays the exit motion, closes the calendar and then hands the todo to onTodo.
 */
@Composable
fun TodoCalendar(store: PreviewStore, onClose: () -> Unit, onTodo: (Todo) -> Unit) {
    // This scope belongs to the composition, so the exit coroutines it launches are cancelled if
    // the calendar leaves the composition early.
    val scope = rememberCoroutineScope()
    // This is the delay the exit motion needs before the closing callback may run.
    val motionDelay = motionExitMillis()
    val motion = remember { mutableStateOf(true) }
    var month by remember { mutableStateOf(YearMonth.now()) }
    var chosen by remember { mutableStateOf(LocalDate.now()) }
    // Days are taken on this device's clock, as the widgets show them.
    val byDay = store.todos.toList().groupBy { WidgetLayout.date(it.due, it.zone)?.toLocalDate() }
    val dayTodos = byDay[chosen].orEmpty()
    // With usePlatformDefaultWidth off, the surface spans the window width minus its 16dp padding
    // instead of the platform's narrower dialog width.
    MotionDialog(onDismissRequest = { scope.launch { todoEditorFinish(motionDelay, onClose, motion) } }, DialogProperties(usePlatformDefaultWidth = false), motion.value) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), RoundedCornerShape(20.dp), color = todoBg) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ month = month.minusMonths(1) }) { Text("‹", color = ink) }
                    Text("${month.year}年${month.monthValue}月", color = ink, style = MaterialTheme.typography.titleMedium)
                    TextButton({ month = month.plusMonths(1) }) { Text("›", color = ink) }
                    Spacer(Modifier.weight(1f))
                    TextButton({ scope.launch { todoEditorFinish(motionDelay, onClose, motion) } }) { Text("关闭", color = muted) }
                }
                // The header is Monday first, which must match the blank count used for cells
                // below.
                Row {
                    listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                        Text(it, Modifier.weight(1f).padding(vertical = 4.dp), color = muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                }
                // Weeks start on Monday; blanks fill the days before the first of the month.
                val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
                // chunked leaves the last week short. For example, a 31-day month starting on
                // Wednesday has 2 blanks plus 31 days, which is 33 cells, giving four full weeks
                // and a fifth week of 5 cells. getOrNull fills the missing columns with blanks so
                // every row keeps 7 equal columns.
                cells.chunked(7).forEach { week ->
                    Row {
                        (0 until 7).forEach { column ->
                            val day = week.getOrNull(column)
                            // Only real days get a click handler; blank cells do nothing.
                            Box(Modifier.weight(1f).height(40.dp).then(if (day != null) Modifier.clickable { chosen = day } else Modifier), contentAlignment = Alignment.Center) {
                                if (day != null) {
                                    // The chosen day gets a gold circle with white text. Every
                                    // other day has a transparent background and ink text.
                                    Box(Modifier.size(32.dp).background(if (day == chosen) gold else Color.Transparent, CircleShape), contentAlignment = Alignment.Center) {
                                        Text("${day.dayOfMonth}", color = if (day == chosen) Color.White else ink)
                                    }
                                    if (byDay.containsKey(day)) Box(Modifier.align(Alignment.BottomCenter).size(4.dp).background(if (day == chosen) ink else gold, CircleShape))
                                }
                            }
                        }
                    }
                }
                // The count follows chosen, not month, so it can describe a day outside the month
                // being shown.
                Text("${chosen.monthValue}月${chosen.dayOfMonth}日 · ${dayTodos.size} 项", Modifier.padding(vertical = 8.dp), color = muted, style = MaterialTheme.typography.bodySmall)
                // The height is capped at 280dp, so a busy day scrolls inside the dialog instead
                // of pushing the grid off screen.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    @Suppress("UNCHECKED_CAST")
                    items(
                        dayTodos.size,
                        key = CalendarItemKey({ (it as Todo).id }, dayTodos) as (Int) -> Any,
                        contentType = CalendarItemContentType(CalendarItemNoContentType, dayTodos),
                        itemContent = CalendarItemContent(dayTodos, store, scope, motionDelay, { onClose(); onTodo(it) }, motion),
                    )
                }
            }
        }
    }
}

/** A todo's text and its due date (with the repeat), red once overdue; shared by the calendar's and the home's rows. */
@Composable
internal fun RowScope.TodoLines(todo: Todo) {
    // A null date means no due line is drawn and only the text shows.
    val date = WidgetLayout.date(todo.due, todo.zone)
    Column(Modifier.weight(1f)) {
        Text(todo.text, color = if (todo.done) muted else ink, textDecoration = if (todo.done) TextDecoration.LineThrough else null)
        if (date != null) Text(
            WidgetLayout.dateText(date, false) + if (todo.repeat != "仅一次") " · ${todo.repeat}" else "",
            color = if (!todo.done && date.isBefore(LocalDateTime.now())) overdue else muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun TodoCard(todo: Todo, onToggle: () -> Unit, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick), RoundedCornerShape(14.dp), color = Color.White) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(todo.done, { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = gold, uncheckedColor = muted))
            TodoLines(todo)
            if (todo.alarm) Icon(Icons.Outlined.Alarm, "闹钟", Modifier.padding(end = 12.dp).size(18.dp), tint = gold)
        }
    }
}
