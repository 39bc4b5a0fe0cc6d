/*
 * Sorts entities by the integer "order" field parsed from each JSON payload, treating a missing or
 * non-numeric field as 0.
 */
package com.drabevan.notes.core

import org.json.JSONObject

internal object ManualOrderComparator : Comparator<LocalEntity> {
    override fun compare(first: LocalEntity, second: LocalEntity): Int {
        return compareValues(
            JSONObject(first.payload).optInt("order"),
            JSONObject(second.payload).optInt("order")
        )
    }
}
