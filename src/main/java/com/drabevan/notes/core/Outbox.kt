/*
 * Data class grouping an operation's ids, kind, base revision, generation and payload.
 */
package com.drabevan.notes.core

data class Outbox(val operationId: String, val kind: String, val entityId: String, val baseRevision: Int, val generation: Long, val operation: String, val payload: String)
