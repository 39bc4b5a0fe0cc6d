package com.drabevan.notes.feature

import com.drabevan.notes.core.AccountRequests
import org.json.JSONObject

/**
 * A null session makes run a no-op, and run never throws.
 */
class SessionLogout(private val session: JSONObject?) {
    fun run() {
        // Best-effort remote logout; failures are ignored.
        runCatching { session?.let(AccountRequests::logoutCaptured) }
    }
}
