package com.drabevan.notes.core

import org.json.JSONObject

/**
 * One note look: paper is an ARGB colour, ink and accent are "#rrggbb", pattern is one of those
 * the editor's SkinPattern draws ("" draws nothing).
 */
data class NoteSkin(val id: String, val title: String, val paper: Long, val ink: String, val accent: String, val pattern: String = "") {
    fun json(): JSONObject = JSONObject().put("id", id).put("paper", "#%06x".format(paper and 0xFFFFFF)).put("ink", ink).put("accent", accent).put("pattern", pattern)
}

/**
 * All skins in picker order: 7 colours, then 3 papers, then the themed skins. Unknown ids fall back
 * to "paper".
 */
object NoteSkins {
    val all = listOf(
        NoteSkin("white", "纯白", 0xFFFFFFFF, "#171717", "#b8860b"),
        NoteSkin("cream", "奶油", 0xFFFFF8E7, "#2b2418", "#c9a227"),
        NoteSkin("pink", "樱粉", 0xFFFDEEF1, "#3a2228", "#d77a8f"),
        NoteSkin("mint", "薄荷", 0xFFEAF6EE, "#1f3326", "#4b795a"),
        NoteSkin("sky", "天蓝", 0xFFEAF3FB, "#1b2b3a", "#387eb8"),
        NoteSkin("lilac", "丁香", 0xFFF1ECF8, "#2a2236", "#8063a8"),
        NoteSkin("ink", "墨色", 0xFF232323, "#f2f2f2", "#c9a227"),
        NoteSkin("paper", "横线纸", 0xFFFBF7EE, "#2b2418", "#b89b6a", "lines"),
        NoteSkin("grid", "方格纸", 0xFFFCFCF8, "#222222", "#7a9cc6", "grid"),
        NoteSkin("dots", "点阵纸", 0xFFFAF8F3, "#222222", "#9a8f7a", "dots"),
        NoteSkin("journal", "手账", 0xFFF7F0E1, "#3b2f22", "#c08a5b", "journal"),
        NoteSkin("sunny", "晴天", 0xFFFFF6D9, "#3a2f12", "#f0b429", "rays"),
        NoteSkin("rain", "雨天", 0xFFE9EEF3, "#1f2a33", "#6f8fab", "rain"),
        NoteSkin("sea", "海浪", 0xFFE6F4F6, "#15323a", "#3f9aae", "waves"),
        NoteSkin("forest", "森林", 0xFFEDF3E6, "#1f2e1a", "#6b8e4e", "leaves"),
        NoteSkin("garden", "花园", 0xFFFCEFF3, "#3a2230", "#e07a9c", "flowers"),
        NoteSkin("night", "星空", 0xFF1B2238, "#eef0f8", "#f5d76e", "stars"),
        NoteSkin("snow", "初雪", 0xFFF2F6FA, "#1c2733", "#9fb8cf", "snow"),
        NoteSkin("bubble", "泡泡", 0xFFEFF7FB, "#1b2b33", "#8cc7e0", "bubbles"),
        NoteSkin("dinosaur", "小恐龙", 0xFFF4F8EC, "#22301c", "#7aa35a", "dinosaur"),
    )

    fun find(id: String): NoteSkin = all.firstOrNull { it.id == id } ?: all.first { it.id == "paper" }
}
