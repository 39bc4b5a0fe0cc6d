/*
 * Runs authenticated cloud calls with the stored session and refreshes the access token once after
 * a 401. It writes the new token pair back to the vault. All exchanges share one lock, so two
 * callers never refresh with the same refresh token at once; the store lock is only ever taken
 * inside it.
 */
package com.drabevan.notes.core

import org.json.JSONObject

object AccountRequests {
    private val exchangeGate = Object()
    /**
     * Uses the given session object rather than the vault; refreshed tokens serve only this logout
     * call.
     */
    fun logoutCaptured(session: JSONObject): JSONObject = synchronized(exchangeGate) {
        try {
            CloudApi.request("/auth/logout", "POST", null, session.getString("access_token"))
        } catch (error: CloudFailure) {
            // If the captured access token expired, refresh it once and retry the logout.
            if (error.status != 401) throw error
            val refreshed = CloudApi.request("/auth/refresh", "POST", JSONObject().put("refresh_token", session.getString("refresh_token")))
            CloudApi.request("/auth/logout", "POST", null, refreshed.getString("access_token"))
        }
    }
    fun <T> authorized(store: PreviewStore, account: String, action: (String) -> T): T = synchronized(exchangeGate) {
        val session = currentSession(store, account)
        return try {
            action(session.getString("access_token"))
        } catch (error: CloudFailure) {
            if (error.status != 401) throw error
            val latest = currentSession(store, account)
            // Another caller already replaced the token while this one waited, so the call is
            // retried without a new refresh.
            if (latest.getString("access_token") != session.getString("access_token"))
                return action(latest.getString("access_token"))
            val refreshed = CloudApi.request("/auth/refresh", "POST", JSONObject().put("refresh_token", latest.getString("refresh_token")))
            synchronized(store.gate) {
                val current = currentSession(store, account)
                // Throws instead of overwriting if the refresh token changed during the network
                // call, for example after a new login.
                check(current.getString("refresh_token") == latest.getString("refresh_token")) { "会话已更新，请重试" }
                latest.put("access_token", refreshed.getString("access_token"))
                    .put("refresh_token", refreshed.getString("refresh_token"))
                store.vault.save(latest)
            }
            // Retried only once; a second failure, 401 included, reaches the caller.
            action(latest.getString("access_token"))
        }
    }
    /**
     * Throws IllegalStateException unless id is the active account, is not guest, and owns the
     * decrypted session.
     */
    private fun currentSession(store: PreviewStore, id: String): JSONObject = synchronized(store.gate) {
        check(store.account == id && id != "guest") { "账号已切换，请重试" }
        val session = checkNotNull(store.vault.session()) { "请重新登录" }
        check(session.getJSONObject("account").getString("id") == id) { "请重新登录" }
        return session
    }
}
