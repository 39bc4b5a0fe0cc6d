/*
 * A content-type function that ignores its item and always returns null.
 */
package com.drabevan.notes.feature

object HomeItemNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
