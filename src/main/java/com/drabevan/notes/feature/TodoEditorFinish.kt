package com.drabevan.notes.feature

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Starts the exit motion, waits for it to play out, then closes the editor.
internal suspend fun todoEditorFinish(motionDelay: Long, onClose: () -> Unit, motion: MutableState<Boolean>) { motion.value = false; delay(motionDelay); onClose() }
