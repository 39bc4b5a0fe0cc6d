/*
 * Adapts a per-item content type function into an index-based lookup over items.
 */
package com.drabevan.notes.feature

internal fun CalendarItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (index: Int) -> Any? = { index -> contentType(items[index]) }
