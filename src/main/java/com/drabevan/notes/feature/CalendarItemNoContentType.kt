package com.drabevan.notes.feature

/**
 * Content type function that returns null for every item, whatever the value.
 */
internal object CalendarItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
