package com.drabevan.notes.core

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/** 一条待办。 */
data class Todo(
    /** 本地持久 id（UUID）。 */
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val due: String? = null,
    val alarm: Boolean = false,
    val done: Boolean = false,
    val repeat: String = "仅一次",
    /** 提醒的参考时区（IANA id），默认为创建时的设备时区。 */
    val zone: String = ZoneId.systemDefault().id,
    /** 循环规则的锚点；无则为 null。 */
    val anchor: String? = null,
    /** 循环系列 id；无则为 null。 */
    val series: String? = null,
    /** 是否为系列中的活动实例，默认 true。 */
    val active: Boolean = true,
    /** 衍生出本行的那条实例的 id；无则为 null。 */
    val spawnedFrom: String? = null,
    /** 第几期：原始 = 0。 */
    val occurrence: Int = 0,
    /** 时刻来源，默认 manual。 */
    val timeSource: String = "manual",
    val created: String = Instant.now().toString(),
    /** 完成时刻；未记录则为 null。 */
    val completedAt: String? = null,
    /** 手动拖拽排序键（null = 未手动排序过）。 */
    val manualOrder: Long? = null,
    /** 排序位置缓存。 */
    val placement: TodoPlacement? = null,
)
