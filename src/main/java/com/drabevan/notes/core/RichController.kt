/*
 * Adds formatting and an undo/redo history to one attached EditText. attach installs a watcher
 * that stores a snapshot of the text before each typed change. style and paragraph run through
 * mutate, which mutes that watcher, applies the edit to the current selection and records one
 * snapshot only if the text changed. undo and redo move snapshots between the two stacks and
 * restore them with the watcher muted. Every change that gets recorded or restored then calls
 * onChange, and html exports the current text.
 */
package com.drabevan.notes.core

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.EditText

class RichController {
    var edit: EditText? = null
    var onChange: () -> Unit = {}
    /**
     * past holds the states before the current text, newest last, capped at 80. future holds the
     * states that were undone, and any new change clears it.
     */
    private val past = ArrayDeque<SpannedString>()
    private val future = ArrayDeque<SpannedString>()
    /**
     * This is true while the controller writes the text itself, so the watcher neither snapshots
     * nor fires onChange for those writes.
     */
    private var changing = false

    fun attach(view: EditText) {
        edit = view
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (!changing && s != null) {
                    past.addLast(SpannedString(s))
                    // The history is trimmed from the oldest end, so at most 80 undo steps
                    // survive.
                    while (past.size > 80) past.removeFirst()
                    // A fresh edit makes the undone states unreachable, so redo is discarded.
                    future.clear()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (!changing) onChange()
            }
        })
    }

    private fun mutate(action: (Editable, Int, Int) -> Unit) {
        val view = edit ?: return
        val editable = view.text
        // The watcher is muted during the action, so this single snapshot covers the whole
        // formatting step; it is recorded only when the step changed the text or its spans.
        val before = SpannedString(editable)
        // The selection ends may come in either order or be -1, so they are normalized to 0 <=
        // start <= end. For example, a selection of 7..3 becomes start 3 and end 7.
        val start = minOf(view.selectionStart, view.selectionEnd).coerceAtLeast(0)
        val end = maxOf(view.selectionStart, view.selectionEnd).coerceAtLeast(start)
        changing = true
        try {
            action(editable, start, end)
        } finally {
            changing = false
        }
        if (before == SpannedString(editable)) return
        past.addLast(before)
        while (past.size > 80) past.removeFirst()
        future.clear()
        onChange()
    }

    /**
     * With no selection, the range widens to the caret's line. For "ab\ncd" with the caret at 4,
     * lastIndexOf gives 2, so start is 3; indexOf finds no newline, so end is 5.
     */
    fun style(kind: String, value: Int = 0) = mutate { text, start0, end0 ->
        val start = if (start0 != end0) start0 else text.toString().lastIndexOf('\n', (start0 - 1).coerceAtLeast(0)) + 1
        val end = if (start0 != end0) end0 else text.toString().indexOf('\n', end0).let { if (it < 0) text.length else it }
        // An empty line or empty text leaves nothing to style.
        if (start >= end) return@mutate
        val span: Any = when (kind) {
            "bold" -> StyleSpan(Typeface.BOLD)
            "italic" -> StyleSpan(Typeface.ITALIC)
            "underline" -> UnderlineSpan()
            "strike" -> StrikethroughSpan()
            "size" -> AbsoluteSizeSpan(value, true)
            "color" -> ForegroundColorSpan(value)
            "highlight" -> BackgroundColorSpan(value)
            else -> return@mutate
        }
        // Only spans of the new span's class are touched. StyleSpans are narrowed further to the
        // same style, so applying bold never strips italic.
        val existing = text.getSpans(start, end, span.javaClass).filter {
            it !is StyleSpan || span !is StyleSpan || it.style == span.style
        }
        // Toggle styles already covering the whole range are removed instead of applied again
        val applied = existing.any { text.getSpanStart(it) <= start && text.getSpanEnd(it) >= end } &&
            kind in setOf("bold", "italic", "underline", "strike")
        // Each overlapping span is cut back to its parts outside the range. For example, bold at
        // 0..10 styled over 3..6 leaves bold copies at 0..3 and 6..10. When applied is true the
        // middle stays unstyled, which toggles bold off.
        existing.forEach { old ->
            val s = text.getSpanStart(old)
            val e = text.getSpanEnd(old)
            text.removeSpan(old)
            if (s < start) text.setSpan(duplicateSpan(old, span), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (e > end) text.setSpan(duplicateSpan(old, span), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Size and colour always replace whatever was in the range. Toggle kinds are added only
        // when they did not already cover it.
        if (!applied) text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * The range is widened to whole lines, and lineEnd includes the trailing newline. List kinds
     * prefix every non-blank line, and numbers count blank lines too, so "a\n\nb" becomes "1. a",
     * "", "3. b".
     */
    fun paragraph(kind: String) = mutate { text, start0, end0 ->
        val lineStart = text.toString().lastIndexOf('\n', (start0 - 1).coerceAtLeast(0)) + 1
        val lineEnd = text.toString().indexOf('\n', end0).let { if (it < 0) text.length else it + 1 }
        if (kind in setOf("bullet", "number", "check")) {
            val lines = text.subSequence(lineStart, lineEnd).toString().split('\n')
            val prefix = when (kind) { "bullet" -> "• "; "check" -> "☐ "; else -> "" }
            val replacement = lines.mapIndexed { index, line ->
                if (line.isBlank()) line else (if (kind == "number") "${index + 1}. " else prefix) + line
            }.joinToString("\n")
            // The replace runs with the watcher muted, so converting several lines is one undo
            // step.
            text.replace(lineStart, lineEnd, replacement)
            return@mutate
        }
        if (lineStart >= lineEnd) return@mutate
        val span: Any = if (kind.startsWith("align")) {
            AlignmentSpan.Standard(when (kind) {
                "align-center" -> Layout.Alignment.ALIGN_CENTER
                "align-right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            })
        } else {
            LeadingMarginSpan.Standard(if (kind == "indent") 40 else 0)
        }
        // Earlier spans of the same class in these lines are removed so alignments or margins do
        // not stack. lineEnd sits just after a newline or at the text end, which is the boundary
        // SPAN_PARAGRAPH requires.
        text.getSpans(lineStart, lineEnd, span.javaClass).forEach(text::removeSpan)
        text.setSpan(span, lineStart, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE or Spanned.SPAN_PARAGRAPH)
    }

    /**
     * Builds a fresh copy with the same type and value, because one span object can be set only
     * once in a Spannable. Unlisted types fall back to the given span.
     */
    private fun duplicateSpan(old: Any, fallback: Any): Any = when (old) {
        is StyleSpan -> StyleSpan(old.style)
        is UnderlineSpan -> UnderlineSpan()
        is StrikethroughSpan -> StrikethroughSpan()
        is AbsoluteSizeSpan -> AbsoluteSizeSpan(old.size, old.dip)
        is ForegroundColorSpan -> ForegroundColorSpan(old.foregroundColor)
        is BackgroundColorSpan -> BackgroundColorSpan(old.backgroundColor)
        else -> fallback
    }

    /**
     * The current text goes onto future before the newest past state is restored, so redo can
     * return to it.
     */
    fun undo() {
        val view = edit ?: return
        if (past.isEmpty()) return
        future.addLast(SpannedString(view.text))
        restore(past.removeLast())
    }

    fun redo() {
        val view = edit ?: return
        if (future.isEmpty()) return
        past.addLast(SpannedString(view.text))
        restore(future.removeLast())
    }

    /**
     * Restoring with changing set keeps the watcher from recording the restore as a new edit. The
     * caret is placed at the end of the restored text.
     */
    private fun restore(value: CharSequence) {
        changing = true
        edit?.setText(value); edit?.setSelection(value.length)
        changing = false
        onChange()
    }

    /**
     * Returns an empty string when no view is attached.
     */
    fun html(): String = edit?.text?.let { Html.toHtml(it, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) }.orEmpty()
}
