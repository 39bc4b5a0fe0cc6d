/*
 * Converts styled text to and from JSON. encode writes the plain text plus one record per
 * recognized span, holding its kind, value, range and flags. decode rebuilds a
 * SpannableStringBuilder from those records. encode drops spans of other types, and decode skips
 * kinds it does not know.
 */
package com.drabevan.notes.core

import android.text.Layout
import android.text.ParcelableSpan
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan

import org.json.JSONArray
import org.json.JSONObject

object RichDocument {
    fun encode(text: Spanned): JSONObject {
        val spans = JSONArray()
        for (span in text.getSpans(0, text.length, Any::class.java)) {
            val description = when (span) {
                is StyleSpan -> "style" to span.style
                is UnderlineSpan -> "underline" to 1
                is StrikethroughSpan -> "strike" to 1
                is AbsoluteSizeSpan -> "size" to span.size
                is ForegroundColorSpan -> "color" to span.foregroundColor
                is BackgroundColorSpan -> "highlight" to span.backgroundColor
                is AlignmentSpan.Standard -> "align" to span.alignment.ordinal
                is LeadingMarginSpan.Standard -> "indent" to span.getLeadingMargin(true)
                else -> null
            } ?: continue
            spans.put(JSONObject()
                .put("kind", description.first)
                .put("value", description.second)
                .put("start", text.getSpanStart(span))
                .put("end", text.getSpanEnd(span))
                .put("flags", text.getSpanFlags(span))
                // The size's unit and the indent of the following lines travel beside the value.
                .apply { if (span is AbsoluteSizeSpan) put("dip", span.dip) else if (span is LeadingMarginSpan.Standard) put("rest", span.getLeadingMargin(false)) })
        }
        // decode never reads schemaVersion.
        return JSONObject().put("schemaVersion", 1).put("text", text.toString()).put("spans", spans)
    }

    fun decode(root: JSONObject): SpannableStringBuilder {
        val rich = SpannableStringBuilder(root.getString("text"))
        // A missing spans array yields plain unstyled text.
        val spans = root.optJSONArray("spans") ?: JSONArray()
        for (index in 0 until spans.length()) {
            val item = spans.getJSONObject(index)
            val value = item.getInt("value")
            val span: ParcelableSpan? = when (item.getString("kind")) {
                "style" -> StyleSpan(value)
                "underline" -> UnderlineSpan()
                "strike" -> StrikethroughSpan()
                "size" -> AbsoluteSizeSpan(value, item.optBoolean("dip", true))
                "color" -> ForegroundColorSpan(value)
                "highlight" -> BackgroundColorSpan(value)
                "align" -> AlignmentSpan.Standard(Layout.Alignment.entries[value])
                "indent" -> LeadingMarginSpan.Standard(value, item.optInt("rest", value))
                else -> null
            }
            span?.let {
                // Offsets are clamped into the text so stale records cannot throw. For example,
                // 12..40 on a 30-character text becomes 12..30. Flags are passed through as
                // stored.
                val start = item.getInt("start").coerceIn(0, rich.length)
                val end = item.getInt("end").coerceIn(0, rich.length)
                rich.setSpan(it, start, end, item.getInt("flags"))
            }
        }
        return rich
    }
}
