/*
 * Note record whose defaults give each new instance a random UUID id and the current local time,
 * as text, in updated.
 */
package com.drabevan.notes.core

import java.time.LocalDateTime
import java.util.UUID

data class Note(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val html: String,
    val folder: String = "日常",
    val blocks: String = "[]",
    val updated: String = LocalDateTime.now().toString(),
    val pinned: Boolean = false,
    val trashAt: String? = null,
    val skin: String = "paper",
)
