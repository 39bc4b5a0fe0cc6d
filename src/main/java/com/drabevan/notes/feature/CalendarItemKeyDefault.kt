package com.drabevan.notes.feature

/**
 * Key function that returns null for every item, whatever the value.
 */
internal object CalendarItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
