/*
 * Always yields a null key, yet an out-of-range index still throws from get.
 */
package com.drabevan.notes.feature

class HomeItemNoKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
