/*
 * Wraps an item-to-content-type function so the grid can call it with an index.
 */
package com.drabevan.notes.feature

class HomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
