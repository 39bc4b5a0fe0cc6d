package com.drabevan.notes.core

import androidx.room.Entity

/** Locally stored entity, keyed by kind and id. */
@Entity(primaryKeys = ["kind", "id"])
data class LocalEntity(val kind: String, val id: String, val payload: String, val revision: Int = 0, val generation: Long = 0, val deleted: Boolean = false)
