/*
 * Sizes the widget from its dp size and font scale, then formats and colors due dates for its
 * rows. profile() picks compact or stacked mode and a row height, then fits whole rows plus 1dp
 * dividers into the content height; the pixel helpers re-derive those sizes from the Profile.
 */
package com.drabevan.notes.core

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.roundToInt

object WidgetLayout {
    data class Profile(
        val compact: Boolean,
        val stacked: Boolean,
        val rowHeight: Int,
        val listHeight: Int,
        val bottomPadding: Int,
        val countSize: Float,
        val textSize: Float,
        val dateSize: Float,
        val fullDate: Boolean,
    )

    fun profile(width: Int, height: Int, fontScale: Float = 1f, dynamicRows: Boolean = true): Profile {
        val compact = height < 176
        val stacked = !compact && (width < 270 || fontScale > 1.25f)
        val rowHeight = when {
            stacked -> ceil(34f * fontScale).toInt().coerceAtLeast(48)
            compact -> 30
            else -> ((height - 80) / 3).coerceIn(32, 40)
        }
        // Without dynamic rows, unstacked layouts snap to 36dp rows, or 30dp when less fits
        val rowHeightDp = if (dynamicRows) rowHeight else if (stacked) 48 else if (rowHeight >= 36) 36 else 30
        val contentHeight = (height - 16 - if (compact) 42 else 62).coerceAtLeast(rowHeightDp)
        /**
         * Each row takes its height plus a 1dp divider, except the last. For example, height 200
         * and width 300 give 40dp rows and content 122, so 123/41 = 3 rows and a list of 122 with
         * 0 padding.
         */
        val listHeight = ((contentHeight + 1) / (rowHeightDp + 1)).coerceAtLeast(1) * (rowHeightDp + 1) - 1
        val bottomPadding = contentHeight - listHeight
        return Profile(compact, stacked, rowHeightDp, listHeight, bottomPadding, (if (compact) 26f else 38f) / fontScale.coerceAtLeast(1f),
            if (width < 240) 13f else 14f, 12f, width >= 300 || stacked)
    }

    fun rowHeight(availableHeightDp: Int) = ((availableHeightDp - 80) / 3).coerceIn(32, 40)

    fun rowPixels(profile: Profile, density: Float) = (profile.rowHeight * density).roundToInt()

    fun listPixels(profile: Profile, density: Float): Int {
        val stride = profile.rowHeight + 1
        val visibleRows = (profile.listHeight + 1) / stride
        // Rows and dividers are rounded to pixels separately, so the pixel total can differ from
        // listHeight times density. Each divider is at least 1px.
        return visibleRows * (rowPixels(profile, density) + density.roundToInt().coerceAtLeast(1)) -
            density.roundToInt().coerceAtLeast(1)
    }

    fun legacyBottomPixels(profile: Profile, height: Int, density: Float): Int {
        val bottomMargin = if (profile.compact) 4 else 6
        val addHeight = if (profile.compact) 34 else 50
        // The pixels left below the list after padding, margins and the add area are removed,
        // never negative.
        return ((height * density).roundToInt() - (16 * density).roundToInt() -
            2 * (bottomMargin * density).roundToInt() - (addHeight * density).roundToInt() -
            listPixels(profile, density)).coerceAtLeast(0)
    }

    fun date(due: String?, zone: String): LocalDateTime? = due?.let {
        // An unparsable time or an unknown zone gives null instead of throwing.
        runCatching {
            LocalDateTime.parse(it).atZone(ZoneId.of(zone)).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        }.getOrNull()
    }

    fun dateText(date: LocalDateTime?, full: Boolean) = date?.format(
        DateTimeFormatter.ofPattern(if (full) "yyyy/M/d HH:mm" else "M/d HH:mm")
    ).orEmpty()

    fun dateColor(date: LocalDateTime?, now: LocalDateTime = LocalDateTime.now(), done: Boolean = false) = when {
        // Red only for an undone item whose date is past. A null date stays gray.
        !done && date?.isBefore(now) == true -> 0xFFD74738.toInt()
        else -> 0xFF858585.toInt()
    }
}
