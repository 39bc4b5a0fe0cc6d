package com.drabevan.notes.core

/** 待办排序位置的客户端缓存。 */
data class TodoPlacement(
    val after: String?,
    val before: String?,
    val index: Int,
    val order: Long,
    val grouped: Boolean = false,
)
