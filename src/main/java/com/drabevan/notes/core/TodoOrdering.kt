/*
 * Orders to-do items for display and records manual moves as placements. Active undone items get a
 * base order, by due instant or by creation time, with dated and undated items split. Items that
 * have a saved placement are then inserted one by one next to an eligible neighbour or at their
 * stored index. Done items follow, most recently completed first. dragged and regroup return
 * copies carrying new placements, which later sorted calls read back through placements.
 */
package com.drabevan.notes.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

object TodoOrdering {
    fun timed(t: Todo): Boolean = instant(t) != null

    /**
     * The due text is read as a local date-time in the item's zone; an unparsable date or zone
     * gives null, so the item counts as undated.
     */
    private fun instant(todo: Todo): Instant? = todo.due?.let {
        runCatching { LocalDateTime.parse(it).atZone(ZoneId.of(todo.zone)).toInstant() }.getOrNull()
    }

    private fun parseInstant(value: String?): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    private fun placements(todos: List<Todo>): MutableMap<String, TodoPlacement> {
        // Items with a manualOrder but no placement become a chain ordered by manualOrder, then
        // id: manualOrder 5 and 2 give the 2 index 0 and the 5 index 1, anchored after the 2.
        val migrated = todos.filter { it.placement == null && it.manualOrder != null }.sortedWith(compareBy<Todo> { it.manualOrder }.thenBy { it.id })
        val result = migrated.mapIndexed { index, todo ->
            todo.id to TodoPlacement(migrated.getOrNull(index - 1)?.id, null, index, index.toLong())
        }.toMap().toMutableMap()
        // An explicit placement replaces any placement derived from manualOrder.
        todos.forEach { todo -> todo.placement?.let { result[todo.id] = it } }
        return result
    }

    fun sorted(items: List<Todo>, mode: String = "due", undatedPosition: String = "first"): List<Todo> {
        val active = items.filter { it.active && !it.done }.distinctBy { it.id }
        val timeIndex = active.associate { it.id to instant(it) }
        val savedPlacements = placements(active)
        val byId = active.associateBy { it.id }
        // An unparsable created value becomes Instant.MIN, which sorts last under newest-first.
        val created = items.associate { it.id to (parseInstant(it.created) ?: Instant.MIN) }
        val newest = compareByDescending<Todo> { created[it.id] }.thenByDescending { it.created }.thenBy { it.id }
        val dateCompare: Comparator<Todo> = if (mode == "created") newest
        else compareBy<Todo> { timeIndex[it.id] }.then(newest)
        val baseCompare = Comparator<Todo> { a, b ->
            val dated = timeIndex[a.id] != null
            // With undatedPosition "last", a dated a against an undated b gives -1, so dated items
            // come first; any other value puts undated items first.
            if (dated != (timeIndex[b.id] != null)) if (dated == (undatedPosition == "last")) -1 else 1
            else if (dated) dateCompare.compare(a, b) else newest.compare(a, b)
        }
        val result = active.filterNot { savedPlacements.containsKey(it.id) }.sortedWith(baseCompare).toMutableList()
        // A neighbour is a usable anchor only if it is already placed (placed earlier or not placed at all).
        fun eligible(todo: Todo, placement: TodoPlacement, reference: String?): Boolean {
            val other = byId[reference] ?: return false
            if (other.id == todo.id || placement.grouped && (timeIndex[other.id] != null) != (timeIndex[todo.id] != null)) return false
            val otherPlacement = savedPlacements[other.id] ?: return true
            return otherPlacement.order < placement.order || otherPlacement.order == placement.order && other.id < todo.id
        }
        // Placed items are inserted by ascending order, then id, so an anchor that eligible
        // accepts is inserted before the items anchored to it.
        savedPlacements.entries.sortedWith(compareBy<Map.Entry<String, TodoPlacement>> { it.value.order }.thenBy { it.key }).forEach { (id, placement) ->
            val todo = byId.getValue(id)
            val afterIndex = if (eligible(todo, placement, placement.after)) result.indexOfFirst { it.id == placement.after } else -1
            var beforeIndex = if (eligible(todo, placement, placement.before)) result.indexOfFirst { it.id == placement.before } else -1
            val group = if (placement.grouped) result.indices.filter { (timeIndex[result[it].id] != null) == (timeIndex[todo.id] != null) }
            else emptyList()
            val localIndex = when {
                !placement.grouped -> placement.index.coerceIn(0, result.size)
                // A grouped index counts only positions of items with the same dated state: with
                // the group at positions 3 and 4, index 5 becomes position 5, just after the
                // group.
                group.isNotEmpty() -> group.getOrElse(placement.index) { group.last() + 1 }
                (timeIndex[todo.id] != null) != (undatedPosition == "last") -> result.size
                else -> 0
            }
            // An after anchor wins over a before anchor, and either one overrides the stored
            // index.
            if (afterIndex >= 0) beforeIndex = afterIndex + 1
            else if (beforeIndex < 0) beforeIndex = localIndex
            result.add(beforeIndex, todo)
        }
        return result + items.filter { it.active && it.done }.distinctBy { it.id }
            .sortedWith(compareByDescending<Todo> { parseInstant(it.completedAt) ?: Instant.MIN }.thenByDescending { it.completedAt ?: "" }.then(newest))
    }

    fun dragged(items: List<Todo>, ids: List<String>, movedId: String): List<Todo> {
        val active = items.filter { it.active && !it.done }
        val activeById = active.associateBy { it.id }
        // The result is empty unless ids lists every active undone id exactly once and movedId is
        // one of them.
        if (!activeById.containsKey(movedId) || ids.toSet() != activeById.keys || ids.size != activeById.size) return emptyList()
        // Only items that already have a placement, plus the moved one, get a new placement; the
        // others keep their base order.
        val currentIds = placements(activeById.values.toList()).keys + movedId
        return ids.mapIndexedNotNull { index, id ->
            if (id !in currentIds) null else activeById.getValue(id).copy(placement = TodoPlacement(ids.getOrNull(index - 1), ids.getOrNull(index + 1), index, index.toLong()))
        }
    }

    fun regroup(items: List<Todo>, mode: String, currentPosition: String): List<Todo> {
        val ordered = sorted(items, mode, currentPosition).filterNot(Todo::done)
        var next = 0L
        // Undated items come before dated ones; index restarts in each group, while order keeps
        // rising across both.
        return listOf(ordered.filterNot(::timed), ordered.filter(::timed)).flatMap { group ->
            val currentIds = placements(items.filter { it.active && !it.done }).keys
            group.mapIndexedNotNull { index, todo ->
                if (todo.id !in currentIds) return@mapIndexedNotNull null
                todo.copy(placement = TodoPlacement(group.getOrNull(index - 1)?.id, group.getOrNull(index + 1)?.id, index, ++next, true))
            }
        }
    }
}
