package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState

internal fun HomeTodoReset(manualPreview: MutableState<List<String>?>): () -> Unit = {
    // Clears the preview order only; manualMovedId and the store stay untouched.
    manualPreview.value = null
}
