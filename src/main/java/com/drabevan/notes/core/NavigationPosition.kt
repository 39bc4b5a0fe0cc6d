/*
 * Holds the tab, category and open note on screen; valid() reconciles them with current folders
 * and notes, and forEntry() with a launching intent.
 */
package com.drabevan.notes.core

import android.content.Intent

data class NavigationPosition(
    val tab: Int = 1,
    val category: String = "全部",
    val noteId: String? = null,
) {
    // Drops a note that is missing or trashed and falls back to "全部" for an unknown category.
    fun valid(folders: List<String>, notes: List<Note>): NavigationPosition {
        val note = noteId?.takeIf { id -> notes.any { it.id == id && it.trashAt == null } }
        // An open note forces tab 0; otherwise the tab is clamped, so 5 becomes 1.
        val normalizedTab = if (note != null) 0 else tab.coerceIn(0, 1)
        val builtIn = listOf("全部", "未分类", "回收站")
        val normalizedCategory = category.takeIf { folders.contains(it) || it in builtIn } ?: "全部"
        return copy(tab = normalizedTab, category = normalizedCategory, noteId = note)
    }

    fun forEntry(intent: Intent?, account: String): NavigationPosition = when {
        intent != null && intent.getStringExtra("account") == account && (
            intent.getBooleanExtra("home-todos", false) ||
                intent.getBooleanExtra("new-todo", false) ||
                intent.hasExtra("todo")
            ) -> copy(tab = 1, noteId = null)
        // The settings extra clears the note whatever the account.
        intent != null && intent.getBooleanExtra("settings", false) -> copy(noteId = null)
        else -> this
    }
}
