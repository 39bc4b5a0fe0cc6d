/*
 * Holds a date with an optional time, a start/end pair, an ambiguity flag and a label. due gives
 * ISO local date-time text, or null without a time.
 */
package com.drabevan.notes.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class TimeCandidate(val date: LocalDate, val time: LocalTime?, val ambiguous: Boolean, val start: Int, val end: Int, val label: String) {
    val due: String? get() = time?.let { LocalDateTime.of(date, it).toString() }
}
