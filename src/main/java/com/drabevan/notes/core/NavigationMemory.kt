/*
 * Remembers, per account, the last tab, category and open note as a small JSON string in
 * preferences keyed by the account name.
 */
package com.drabevan.notes.core

import android.content.Context
import org.json.JSONObject

class NavigationMemory(context: Context, private val account: String) {
    private val preferences = context.getSharedPreferences("lumi-navigation-v1", Context.MODE_PRIVATE)

    /**
     * Missing, malformed or unreadable entries all yield a position on the fallback tab. Missing
     * fields fall back to the fallback tab and the default category, and an empty noteId becomes
     * null.
     */
    fun read(fallbackTab: Int): NavigationPosition = runCatching {
        val source = preferences.getString(account, null) ?: return@runCatching NavigationPosition(fallbackTab)
        val json = JSONObject(source)
        NavigationPosition(
            tab = json.optInt("tab", fallbackTab),
            category = json.optString("category", "全部"),
            noteId = json.optString("noteId").ifEmpty { null },
        )
    }.getOrDefault(NavigationPosition(fallbackTab))

    fun write(position: NavigationPosition) {
        val value = JSONObject()
            .put("tab", position.tab)
            .put("category", position.category)
            .put("noteId", position.noteId.orEmpty())
            .toString()
        // Skips the write when the stored JSON is identical, avoiding needless preference commits.
        if (preferences.getString(account, null) != value) {
            preferences.edit().putString(account, value).apply()
        }
    }

    fun clear() = preferences.edit().remove(account).apply()
}
