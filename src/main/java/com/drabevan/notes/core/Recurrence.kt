package com.drabevan.notes.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

object Recurrence {
  fun next(todo: Todo, now: Instant): String {
    // The anchor keeps the original day and time, so clamping does not drift: anchor Jan 31 gives
    // Feb 28 (or 29), then Mar 31.
    val anchor = LocalDateTime.parse(todo.anchor ?: todo.due!!)
    val today = LocalDateTime.ofInstant(now, ZoneId.of(todo.zone))
    var next = LocalDateTime.parse(todo.due!!)
    // An unrecognized repeat value returns the current due unchanged. For workdays, Friday steps
    // to Saturday, then skips to Monday.
    do next = when (todo.repeat) {
      "每天" -> next.plusDays(1)
      "每周" -> next.plusWeeks(1)
      "每月" -> YearMonth.from(next).plusMonths(1).atDay(anchor.dayOfMonth.coerceAtMost(YearMonth.from(next).plusMonths(1).lengthOfMonth())).atTime(anchor.toLocalTime())
      "每年" -> YearMonth.of(next.year + 1, anchor.month).atDay(anchor.dayOfMonth.coerceAtMost(YearMonth.of(next.year + 1, anchor.month).lengthOfMonth())).atTime(anchor.toLocalTime())
      "工作日" -> next.plusDays(1).let { seed -> var value = seed; while (value.dayOfWeek in listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) value = value.plusDays(1); value }
      else -> return next.toString()
    } while (!next.isAfter(today))
    return next.toString()
  }
}
