/*
 * Gives every item a null content type, whatever item is passed.
 */
package com.drabevan.notes.feature

object LumiAppHomeNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
