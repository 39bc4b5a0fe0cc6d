package com.drabevan.notes.feature

import com.drabevan.notes.core.Todo

class LumiAppHomeItemKey(
    private val key: (Todo) -> String,
    private val items: List<Todo>,
) : (Int) -> Any {
    /**
     * Compose lazy lists require keys unique among items, and a duplicate key throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
