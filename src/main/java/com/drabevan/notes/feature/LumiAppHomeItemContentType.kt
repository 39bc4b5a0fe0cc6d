package com.drabevan.notes.feature

import com.drabevan.notes.core.Todo

class LumiAppHomeItemContentType(
    private val contentType: (Todo) -> Any?,
    private val items: List<Todo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
