/*
 * Does the same index-to-item lookup as HomeItemKey, but the key may be null.
 */
package com.drabevan.notes.feature

class HomeItemKeyed(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
