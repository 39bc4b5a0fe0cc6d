package com.drabevan.notes.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Runs the action on the IO dispatcher and waits for its result
internal fun <T> disk(action: () -> T): T = runBlocking { withContext(Dispatchers.IO) { action() } }
