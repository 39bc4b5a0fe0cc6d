package com.drabevan.notes.core

import java.time.LocalDateTime
import java.time.ZoneId

import org.json.JSONObject

fun Todo.json(): JSONObject = JSONObject()
    .put("id", id)
    .put("text", text)
    .put("due", due ?: JSONObject.NULL)
    .put("alarm", alarm)
    .put("done", done)
    .put("repeat", repeat)
    .put("zone", zone)
    .put("anchor", anchor ?: JSONObject.NULL)
    .put("series", series ?: JSONObject.NULL)
    .put("active", active)
    .put("spawnedFrom", spawnedFrom ?: JSONObject.NULL)
    .put("occurrence", occurrence)
    .put("timeSource", timeSource)
    .put("created", created)
    .put("completedAt", completedAt ?: JSONObject.NULL)
    .put("manualOrder", manualOrder ?: JSONObject.NULL)
    .put("placement", placement?.let { placement ->
        JSONObject()
            .put("after", placement.after ?: JSONObject.NULL)
            .put("before", placement.before ?: JSONObject.NULL)
            .put("index", placement.index)
            .put("order", placement.order)
            .put("grouped", placement.grouped)
    } ?: JSONObject.NULL)

/**
 * Only trashAt can be null here; noteFrom supplies defaults for the other fields if they are
 * absent.
 */
fun Note.json(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("html", html)
    .put("folder", folder)
    .put("blocks", blocks)
    .put("updated", updated)
    .put("pinned", pinned)
    .put("trashAt", trashAt ?: JSONObject.NULL)
    .put("skin", skin)

/**
 * Returns null for a missing key or an explicit JSON null, otherwise the stored value read through
 * getString.
 */
fun JSONObject.nullable(key: String): String? = if (isNull(key) || !has(key)) null else getString(key)

/**
 * Only id and text are required, and getString throws if either is missing. Otherwise alarm and
 * done default to false, active to true and occurrence to 0, while manualOrder is read as a Long
 * only when present and not null.
 */
fun todoFrom(j: JSONObject): Todo = Todo(
    id = j.getString("id"),
    text = j.getString("text"),
    due = j.nullable("due"),
    alarm = j.optBoolean("alarm"),
    done = j.optBoolean("done"),
    repeat = j.optString("repeat", "\u4ec5\u4e00\u6b21"),
    zone = j.optString("zone", ZoneId.systemDefault().id),
    anchor = j.nullable("anchor"),
    series = j.nullable("series"),
    active = j.optBoolean("active", true),
    spawnedFrom = j.nullable("spawnedFrom"),
    occurrence = j.optInt("occurrence", 0),
    timeSource = j.optString("timeSource", "manual"),
    created = j.optString("created", ""),
    completedAt = j.nullable("completedAt"),
    manualOrder = if (j.isNull("manualOrder") || !j.has("manualOrder")) null else j.getLong("manualOrder"),
    // A malformed placement is dropped instead of failing the whole todo
    placement = j.optJSONObject("placement")?.let { placement ->
        runCatching {
            // A negative index is clamped, so -3 becomes 0. A missing index or order throws inside
            // runCatching, which leaves placement null.
            TodoPlacement(
                after = placement.nullable("after"),
                before = placement.nullable("before"),
                index = placement.getInt("index").coerceAtLeast(0),
                order = placement.getLong("order"),
                grouped = placement.optBoolean("grouped")
            )
        }.getOrNull()
    }
)

/**
 * Only id is required. A missing updated takes the current local time at parse time, so parsing
 * the same JSON twice can give different values.
 */
fun noteFrom(j: JSONObject): Note = Note(
    id = j.getString("id"),
    title = j.optString("title"),
    html = j.optString("html"),
    folder = j.optString("folder", "\u65e5\u5e38"),
    blocks = j.optString("blocks", "[]"),
    updated = j.optString("updated", LocalDateTime.now().toString()),
    pinned = j.optBoolean("pinned"),
    trashAt = j.nullable("trashAt"),
    skin = j.optString("skin", "paper")
)
