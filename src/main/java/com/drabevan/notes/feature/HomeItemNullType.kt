package com.drabevan.notes.feature

/**
 * Returns null for every item, whatever is passed in.
 */
object HomeItemNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
