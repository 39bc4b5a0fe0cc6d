package com.drabevan.notes.feature

import android.content.Context

import com.drabevan.notes.core.LocalDatabase

fun hasLocalEntries(context: Context): Boolean {
    val guest = LocalDatabase.open(context, "guest")
    return try {
        guest.dao().all().any { it.kind == "todo" || it.kind == "note" }
    } finally {
        // Runs whether the query returns or throws.
        guest.close()
    }
}
