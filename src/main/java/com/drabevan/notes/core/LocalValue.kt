package com.drabevan.notes.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored key-value pair: preferences, drafts, snoozes and sync cursors. */
@Entity
data class LocalValue(@PrimaryKey val key: String, val value: String)
