/*
 * Content-type function that ignores its item and always returns null.
 */
package com.drabevan.notes.feature

internal object PrivateSpaceNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
