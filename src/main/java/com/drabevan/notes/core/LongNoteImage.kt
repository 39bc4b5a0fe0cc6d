/*
 * Renders a note into one or more PNG files in the cache "shares" folder. It loads the note into
 * an editor WebView, sized 720 pixels wide, that is inserted beneath the activity's content. After
 * the page script reports it is ready, the code scrolls the page one viewport at a time and copies
 * each software-drawn frame into tall piece bitmaps. export runs on the main thread and switches
 * to IO only to write files. It re-checks the store's account between steps so that an account
 * switch aborts the export. On failure, written files are deleted, and in every case the bitmaps,
 * the host view and the editor are released.
 */
package com.drabevan.notes.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

object LongNoteImage {
    suspend fun export(context: Context, note: Note, store: PreviewStore): List<File> = withContext(Dispatchers.Main) {
        var baseContext = context
        // Unwrap ContextWrapper layers until an Activity is found, since the host view must be
        // added to that activity's window.
        while (baseContext is ContextWrapper && baseContext !is Activity) baseContext = baseContext.baseContext
        val activity = baseContext as? Activity ?: throw IllegalStateException("请在笔记页面分享")
        val owner = store.account
        val root = activity.window.decorView as ViewGroup
        // Screen height capped at 1024 and raised to at least 480: a 2400-pixel screen gives 1024,
        // and a 400-pixel screen gives 480.
        val viewport = min(1024, context.resources.displayMetrics.heightPixels).coerceAtLeast(480)
        val host = FrameLayout(context)
        val exporter = OfflineEditor(context, store, JSONObject(note.blocks))
        val output = ArrayList<File>()
        var scratch: Bitmap? = null
        // Piece bitmap still owned by the export loop, recycled on failure.
        var pending: Bitmap? = null
        try {
            var ready = false
            exporter.apply {
                // Applies the skin theme and asks the page to prepare the export, with the title
                // quoted as a JavaScript string; the ready flag is polled below.
                onReady = {
                    theme(NoteSkins.find(note.skin).json())
                    web?.evaluateJavascript("window.LuMi.prepareExport(${JSONObject.quote(note.title)})", null)
                    ready = true
                }
            }
            val web = exporter.create()
            web.settings.useWideViewPort = true
            web.settings.loadWithOverviewMode = true
            web.setInitialScale(150)
            // Software layer so that draw() below paints the page into a plain bitmap canvas.
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            web.isVerticalScrollBarEnabled = false
            web.isHorizontalScrollBarEnabled = false
            web.overScrollMode = View.OVER_SCROLL_NEVER
            host.addView(web, FrameLayout.LayoutParams(720, viewport))
            root.addView(host, 0, ViewGroup.LayoutParams(720, viewport))
            // Measured and laid out at once so the WebView has its 720 x viewport size before the
            // page is loaded and scrolled.
            host.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(viewport, View.MeasureSpec.EXACTLY))
            host.layout(0, 0, 720, viewport)
            // One 20-second budget covers waiting for onReady and polling the page's ready and
            // error flags; a page error text becomes the exception message.
            withTimeout(20_000) {
                while (!ready) delay(30)
                if (store.account != owner) throw IllegalStateException("账号已切换，请重新分享")
                while (true) {
                    val state = JSONObject(evalResult(web, "JSON.stringify({ready:window.lumiExportReady,error:window.lumiExportError})"))
                    val error = state.optString("error")
                    if (error.isNotEmpty()) throw IllegalStateException(error)
                    if (state.optBoolean("ready")) break
                    delay(40)
                    if (store.account != owner) throw IllegalStateException("账号已切换，请重新分享")
                }
            }
            val metrics = JSONObject(evalResult(web, "JSON.stringify(window.LuMi.exportMetrics())"))
            // Maps page width to 720 pixels: a width of 360 gives scale 2, so a height of 5000.4
            // becomes 10001 rows.
            val scale = 720.0 / metrics.getDouble("width")
            val documentHeight = ceil(metrics.getDouble("height") * scale).toInt().coerceAtLeast(1)
            if (documentHeight > 250_000) throw java.lang.IllegalArgumentException("内容过长，请使用 Word 分享")
            val breakArray = metrics.getJSONArray("breaks")
            val breaks = (0 until breakArray.length()).map { ceil(breakArray.getDouble(it) * scale).toInt() }
            // breaks.last() needs at least one break; rows below bottom are never captured and
            // stay paper-coloured.
            val bottom = breaks.last().coerceAtMost(documentHeight)
            // Each piece stays within a 24 MiB ARGB_8888 budget.
            val pieceHeight = min(16_000, 24 * 1024 * 1024 / 720 / 4)
            val source = Bitmap.createBitmap(720, viewport, Bitmap.Config.ARGB_8888).also { scratch = it }
            val shareDir = File(context.cacheDir, "shares").apply { mkdirs() }
            var y = 0
            while (y < documentHeight) {
                ensureActive()
                if (store.account != owner) throw IllegalStateException("账号已切换，请重新分享")
                val end = min(y + pieceHeight, documentHeight)
                // Spreads the remaining height evenly: with 20000 rows and y = 0, remaining is 3
                // and earliest is 6667. A break in 6667..8738 is taken; otherwise the last break
                // from 4369 up to 8738; otherwise 8738.
                val remaining = ((documentHeight - y) + pieceHeight - 1) / pieceHeight
                val earliest = y + ((documentHeight - y) + remaining - 1) / remaining
                // Prefer cutting a piece at a content break so blocks are not split.
                val cut = if (end == documentHeight) documentHeight else {
                    breaks.firstOrNull { it in earliest..end } ?: breaks.lastOrNull { it >= y + pieceHeight / 2 && it <= end } ?: end
                }
                // Tracked in pending so finally recycles it if this piece fails midway.
                val piece = Bitmap.createBitmap(720, cut - y, Bitmap.Config.ARGB_8888).also { pending = it }
                val pieceCanvas = Canvas(piece)
                pieceCanvas.drawColor(NoteSkins.find(note.skin).paper.toInt())
                var captured = y
                val captureEnd = min(cut, bottom)
                while (captured < captureEnd) {
                    ensureActive()
                    // Scrolls the page to the capture offset in page units (pixels divided by
                    // scale).
                    evalResult(web, "JSON.stringify(window.LuMi.exportOffset(${captured / scale}))")
                    withTimeout(5_000) {
                        // Waits, for at most 5 seconds, until the scrolled state is ready to draw;
                        // captured is passed as the request id.
                        suspendCancellableCoroutine<Unit> { continuation ->
                            web.postVisualStateCallback(captured.toLong(), object : WebView.VisualStateCallback() {
                                override fun onComplete(requestId: Long) {
                                    if (continuation.isActive) continuation.resume(Unit)
                                }
                            })
                        }
                    }
                    val sourceCanvas = Canvas(source)
                    sourceCanvas.drawColor(NoteSkins.find(note.skin).paper.toInt())
                    web.draw(sourceCanvas)
                    // Copies at most one viewport of rows, placed at captured - y in the piece.
                    // For a 6800-row piece and a 1024 viewport, this takes seven passes, and the
                    // last one copies 656 rows.
                    val count = min(viewport, captureEnd - captured)
                    pieceCanvas.drawBitmap(source, Rect(0, 0, 720, count), Rect(0, captured - y, 720, captured - y + count), null)
                    captured += count
                }
                val file = File(shareDir, "启明笔记-${UUID.randomUUID()}.png")
                // Added before writing so that the catch deletes a half-written file too.
                output.add(file)
                withContext(Dispatchers.IO) {
                    FileOutputStream(file).use { if (!piece.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IllegalStateException("长图保存失败") }
                }
                // Freed at once so that only one piece bitmap is held at a time.
                piece.recycle()
                pending = null
                y = cut
            }
            output.toList()
        } catch (error: Throwable) {
            // Any failure, cancellation included, removes every file already produced.
            output.forEach { it.delete() }
            throw error
        } finally {
            pending?.recycle()
            scratch?.recycle()
            root.removeView(host)
            exporter.destroy()
        }
    }

    /**
     * Decodes evaluateJavascript's JSON-encoded result by wrapping it in brackets and reading
     * element 0. A parse failure resumes with that exception, and callbacks that arrive after
     * cancellation are ignored.
     */
    private suspend fun evalResult(web: WebView, expression: String): String = suspendCancellableCoroutine { continuation ->
        web.evaluateJavascript(expression) { raw ->
            if (continuation.isActive) {
                try {
                    continuation.resume(JSONArray("[$raw]").getString(0))
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
