/*
 * Adapts a per-item key function into an index-based lookup over items.
 */
package com.drabevan.notes.feature

internal fun CalendarItemKey(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (index: Int) -> Any? = { index -> key(items[index]) }
