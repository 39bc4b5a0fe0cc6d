/*
 * Folds full-width digits and separators in note text to ASCII and drops most whitespace, while
 * recording each kept character's index in the original text. It then finds date tokens and
 * discards a bare weekday that only annotates the date before it. Each remaining date is resolved
 * against `now`. For each date it looks for the first time expression before the next date token.
 * Each result is a TimeCandidate holding the date, an optional time, an ambiguity flag, start and
 * end offsets mapped back into the original text, and a display label.
 */
package com.drabevan.notes.core

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/** Parser for Chinese date and time expressions in note text. */
object TimeParser {
    /**
     * Group 1 is the relative-week prefix, groups 2 and 3 the week words, and group 4 the day. The
     * lookahead branch takes a single day character only when a time follows at once, so in "周三三点"
     * the day is 三 and the hour stays 三. Without it the greedy branch would take "三三".
     */
    private val weekdayPattern = "((?:本|这(?:一个|个|一)?|上+|下+)(?:一个|个|一)?)?(周|星期|礼拜)(?:的)?(周|星期|礼拜)?([一二三四五六七日天](?=[零〇一二两三四五六七八九十]{1,3}(?:点|:[0-9]{2}))|[一二三四五六七八九十日天]+(?![一二三四五六七八九十日天次])|[0-9]+(?![0-9次])|末)"
    private val weekdayRegex = Regex(weekdayPattern)
    /**
     * The leading lookbehind keeps numeric forms from starting inside a longer digit run. A token
     * is either a three-part numeric date, a month-day date, a relative-day word or a weekday
     * expression.
     */
    private val dateRegex =
        Regex(
            "(?<![0-9])(?:" +
                "[0-9]{4}年[0-9]{1,2}月[0-9]{1,2}[日号]|" +
                "[0-9]{4}[-/][0-9]{1,2}[-/][0-9]{1,2}(?![0-9])|[0-9]{1,2}月[0-9]{1,2}[日号]|大后天|后天|明天|今天|" +
                weekdayPattern +
                ")",
        )
    /**
     * The groups are: 1, the period word; 2, the hour; 3, 半; 4, minutes after 点; 5, minutes after
     * a colon. The final lookahead rejects input such as "10:305".
     */
    private val timeRegex =
        Regex(
            "(?:" +
                "(上午|早上|早晨|清晨|下午|午后|中午|正午|晚上|傍晚|晚间|凌晨)" +
                ")?([0-9]{1,2}|[零〇一二两三四五六七八九十]{1,3})(?:点(?:(半)|([0-9]{1,2}|[零〇一二两三四五六七八九十]{1,3})分?)?|:([0-9]{2}))" +
                "(?![0-9])",
        )

    fun parse(
        text: String,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): List<TimeCandidate> {
        val normalized = StringBuilder()
        // offsets[i] is the original index of normalized[i], so both must grow together; every
        // later offset lookup relies on this.
        val offsets = mutableListOf<Int>()
        text.forEachIndexed { index, rawCharacter ->
            if (rawCharacter.isWhitespace()) {
                // Whitespace is kept as a single space only when a digit follows.
                val previous = normalized.lastOrNull()
                val followsWeekdayAtEnd = Regex("").containsMatchIn(normalized) || (
                    previous?.isDigit() == true &&
                        weekdayRegex.findAll(normalized).any { it.range.endInclusive == normalized.lastIndex }
                    )
                // This skips over a run of whitespace in the original text to check the next real
                // character.
                val nextIsDigit = text.drop(index + 1).firstOrNull { !it.isWhitespace() }?.isDigit() == true
                if (!followsWeekdayAtEnd || !nextIsDigit) return@forEachIndexed
                offsets += index
                normalized.append(' ')
                return@forEachIndexed
            }
            offsets += index
            val character = when {
                // Full-width digits sit 0xFEE0 above ASCII, so '５' becomes '5'.
                rawCharacter in '０'..'９' -> rawCharacter - 0xFEE0
                rawCharacter == '：' -> ':'
                rawCharacter == '／' -> '/'
                rawCharacter == '－' -> '-'
                else -> rawCharacter
            }
            normalized.append(character)
        }
        val source = normalized.toString()
        if (source.isEmpty()) return emptyList()

        val rawDateMatches = dateRegex.findAll(source).toList()
        val dateMatches = mutableListOf<MatchResult>()
        rawDateMatches.forEach { match ->
            val weekday = weekdayRegex.matchEntire(match.value)
            val previous = dateMatches.lastOrNull()
            // A weekday with no relative prefix is dropped when it follows a non-weekday date with
            // only '(' or '（' between them, or nothing at all, as in "3月5日（周三". This stops it from
            // producing a second candidate.
            val annotatesPreviousDate = weekday != null &&
                weekday.groupValues[1].isEmpty() &&
                previous != null &&
                !weekdayRegex.matches(previous.value) &&
                source.substring(previous.range.endInclusive + 1, match.range.start).all { it == '(' || it == '（' }
            if (!annotatesPreviousDate) dateMatches += match
        }
        val candidates = mutableListOf<TimeCandidate>()

        (dateMatches.ifEmpty { listOf(null) }).forEachIndexed { dateIndex, dateMatch ->
            val originalStart = dateMatch?.range?.start ?: 0
            // For the null pass, -1 makes searchStart 0, so the time search covers the whole text.
            val originalEnd = dateMatch?.range?.endInclusive ?: -1
            val searchStart = originalEnd + 1
            // A time must start before the next date token, so each time attaches to the nearest
            // preceding date.
            val nextDateStart = dateMatches.getOrNull(dateIndex + 1)?.range?.start ?: source.length
            // Any throw here, such as a require failure or LocalDate.of rejecting a day like
            // 2月30日, turns into null and the date is skipped.
            var date = runCatching {
                when (val token = dateMatch?.value) {
                    null -> now.toLocalDate()
                    "大后天" -> now.toLocalDate().plusDays(3)
                    "后天" -> now.toLocalDate().plusDays(2)
                    "明天" -> now.toLocalDate().plusDays(1)
                    "今天" -> now.toLocalDate()
                    else -> {
                        if (weekdayRegex.matches(token)) {
                            val groups = requireNotNull(weekdayRegex.matchEntire(token)).groupValues
                            val offset = groups[1]
                            val weekdayText = groups[4]
                            val weekday =
                                when (weekdayText) {
                                    "", "" -> 7
                                    "" -> {
                                        require(groups[2] == "" || groups[3] == "")
                                        6
                                    }
                                    else -> requireNotNull(weekdayText.toNumber())
                                }
                            require(weekday in 1..7)
                            val delta = when {
                                offset.startsWith("") -> offset.count { it == '下' }
                                offset.startsWith("") -> -offset.count { it == '上' }
                                else -> 0
                            }
                            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so on a
                            // Thursday this subtracts 3 days to reach Monday. The week delta and
                            // the weekday are then added to it.
                            val monday = now.toLocalDate().minusDays(now.dayOfWeek.value.toLong() - 1)
                            monday.plusWeeks(delta.toLong()).plusDays((weekday - 1).toLong())
                        } else {
                            // Three numbers are read as year, month and day. Two numbers are read
                            // as month and day in now's year.
                            val numbers = Regex("[0-9]+").findAll(token).map { it.value.toInt() }.toList()
                            val year = if (numbers.size == 3) numbers[0] else now.year
                            require(year in 1970..2100)
                            LocalDate.of(year, numbers[numbers.lastIndex - 1], numbers.last())
                        }
                    }
                }
            }.getOrNull() ?: return@forEachIndexed
            // Relative and weekday dates are not range-checked inside the resolver, so the check
            // happens here.
            if (date.year !in 1970..2100) return@forEachIndexed

            val match = timeRegex.find(source, searchStart)?.takeIf { it.range.start < nextDateStart }
            if (match == null) {
                if (dateMatch != null) {
                    candidates += TimeCandidate(
                        date,
                        null,
                        false,
                        offsets[originalStart],
                        offsets[originalEnd] + 1,
                        date.toString(),
                    )
                }
                return@forEachIndexed
            }
            // A time that begins more than 12 characters after a real date is treated as
            // unrelated, and only the date is emitted. For example, with searchStart at 5 and the
            // time at 18, the gap is 13.
            if (match.range.start - searchStart > 12 && dateMatch != null) {
                candidates += TimeCandidate(
                    date,
                    null,
                    false,
                    offsets[originalStart],
                    offsets[originalEnd] + 1,
                    date.toString(),
                )
                return@forEachIndexed
            }
            val rawHour = match.groupValues[2].toNumber() ?: return@forEachIndexed
            // 半 means 30 minutes. Otherwise the minutes come from the 点 form or the colon form,
            // defaulting to 0.
            val minute = if (match.groupValues[3].isNotEmpty()) 30 else (
                match.groupValues[4].ifEmpty { match.groupValues[5] }.ifEmpty { "0" }.toNumber()
                    ?: return@forEachIndexed
                )
            // This checks the raw values before any period adjustment.
            if (rawHour !in 0..23 || minute !in 0..59) return@forEachIndexed

            var hour = rawHour
            // Normalize period synonyms.
            val period =
                when (match.groupValues[1]) {
                    "傍晚" -> ""
                    "午后" -> ""
                    "早上" -> ""
                    "早晨" -> ""
                    "晚间" -> ""
                    "正午" -> ""
                    "清晨" -> ""
                    else -> match.groupValues[1]
                }
            when (period) {
                "", "" -> {
                    if (hour > 12) return@forEachIndexed
                    if (hour == 12) hour = 0
                }
                "", "" -> {
                    if (hour in 1..11) {
                        hour += 12
                    } else if (hour == 12 && period == "") {
                        date = date.plusDays(1)
                        hour = 0
                    }
                }
                "" -> if (hour !in 11..14) return@forEachIndexed
            }
            // A bare "3点" is ambiguous, so its label asks the user to choose morning or afternoon.
            // "3:00" is not, because the colon minutes are present, and neither is "15点", because
            // its hour is above 12.
            val ambiguous = period.isEmpty() && match.groupValues[5].isEmpty() && hour in 1..12
            // The check is repeated because a period adjustment can move the date forward one day.
            if (date.year !in 1970..2100) return@forEachIndexed
            // Without a date token, the span starts at the time itself. Otherwise it runs from the
            // date through the time.
            val start = if (dateMatch == null) match.range.start else originalStart
            val end = match.range.endInclusive
            val time = LocalTime.of(hour, minute)
            candidates +=
                TimeCandidate(
                    date,
                    time,
                    ambiguous,
                    offsets[start],
                    offsets[end] + 1,
                    if (ambiguous) "$date · 选择上午/下午" else "$date $time",
                )
        }
        return candidates
    }

    /**
     * Arabic digits go through toIntOrNull. Chinese numerals cover a single digit or one 十, so
     * "十五" gives 1*10+5=15, "二十" gives 20, and "三四" gives null because singleOrNull fails.
     */
    private fun String.toNumber(): Int? =
        toIntOrNull() ?: run {
            val digits = mapOf('零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
            if (this == "") return 10
            if (contains('十')) {
                val parts = split('十')
                // More than one 十 cannot be parsed.
                if (parts.size != 2) return null
                val tens = if (parts[0].isEmpty()) 1 else digits[parts[0].singleOrNull()] ?: return null
                val units = if (parts[1].isEmpty()) 0 else digits[parts[1].singleOrNull()] ?: return null
                tens * 10 + units
            } else digits[singleOrNull()]
        }
}
