/*
 * Passes a result JSON to the store's activateSession and returns its value.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.PreviewStore
import org.json.JSONObject

class SessionActivation(private val store: PreviewStore, private val result: JSONObject) {
    fun run() = store.activateSession(result)
}
