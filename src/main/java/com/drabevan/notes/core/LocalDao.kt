/*
 * Declares the local store contract: entities looked up by kind and id, key-value records fetched
 * singly or in groups, and an outbox queue with per-entity pending counts, acknowledgement by id
 * and discard by kind and id.
 */
package com.drabevan.notes.core

interface LocalDao {
    fun all(): List<LocalEntity>
    fun get(kind: String, id: String): LocalEntity?
    fun put(entity: LocalEntity)
    fun pending(): List<Outbox>
    fun pendingFor(kind: String, id: String): Int
    fun drafts(): List<LocalValue>
    fun value(key: String): LocalValue?
    fun value(value: LocalValue)
    fun removeValue(key: String)
    fun queue(outbox: Outbox)
    fun acknowledge(id: String)
    fun discard(kind: String, id: String)
    fun snoozes(): List<LocalValue>
    fun rebase(kind: String, id: String, generation: Long, revision: Int)
    fun count(): Int
    fun preferences(): List<LocalValue>
    fun purgeTestNotes()
    fun purgeTestNoteQueue()
}
