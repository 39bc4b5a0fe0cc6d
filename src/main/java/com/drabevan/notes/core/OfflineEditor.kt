/*
 * Hosts a WebView editor page that is served from assets under a private https host, and bridges
 * it with native code in both directions. create() builds the WebView, and its request hook serves
 * only four bundled editor files and note media, taken from the vault when one is given and from
 * the media directory otherwise. The page calls ready(), which sends the initial document and then
 * replays any commands queued before that. The page pushes snapshots through state(), and flush()
 * pulls one on demand; both update state and call onChange. Every callback checks the alive flag
 * and the account captured at construction, so work arriving after destroy() or an account switch
 * is dropped.
 */
package com.drabevan.notes.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

class OfflineEditor(
    private val context: Context,
    private val store: PreviewStore,
    private val initial: JSONObject?,
    private val privateVault: PrivateVault? = null,
) {
    /**
     * Captured once; callbacks compare store.account to it, so anything arriving after an account
     * switch is discarded.
     */
    private val account = store.account
    /**
     * Canonical so it can be compared with the canonicalised parent of each requested media file.
     */
    private val directory = store.mediaDirectory.canonicalFile
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set false by destroy() and checked by every late callback and command.
     */
    private var alive = true
    /** Commands given before the page has taken its document wait here, so init cannot wipe them. */
    private var waiting: MutableList<String>? = mutableListOf()
    var web: WebView? = null
    /**
     * Written only on the main thread, by the state() bridge and by flush().
     */
    var state: JSONObject? = null
        private set
    var onChange: (JSONObject) -> Unit = {}
    var onReady: () -> Unit = {}
    /**
     * All three flags read false until the page has sent a state.
     */
    val canUndo get() = state?.optBoolean("canUndo") == true
    val canRedo get() = state?.optBoolean("canRedo") == true
    val inTable get() = state?.optBoolean("inTable") == true

    /**
     * Every refused or failed request gets this 403 with an empty body.
     */
    private fun empty() = WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), java.io.ByteArrayInputStream(ByteArray(0)))

    fun create(): WebView {
        val webView = object : WebView(context) {
            // When a vault is present, the keyboard is asked not to learn from what is typed.
            override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
                super.onCreateInputConnection(outAttrs).also {
                    if (privateVault != null) outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                }
        }
        web = webView
        webView.contentDescription = "笔记正文"
        webView.setBackgroundColor(0)
        webView.settings.javaScriptEnabled = true
        // File and content access are off, so all page content comes through
        // shouldInterceptRequest.
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.domStorageEnabled = false
        if (privateVault != null) webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.mediaPlaybackRequiresUserGesture = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
                // Only serve the bundled editor and the current account's media.
                if (!alive || store.account != account) return empty()
                val url = request?.url ?: return empty()
                if (url.scheme != "https" || url.host != "lumi.local") return empty()
                return runCatching {
                    val path = url.path.orEmpty()
                    if (path.startsWith("/editor/") && path.substringAfterLast('/') in setOf("index.html", "editor.css", "editor.js", "dinosaur-v1.png")) {
                        val name = path.substringAfterLast('/')
                        val mime = when (name.substringAfterLast('.')) {
                            "html" -> "text/html"
                            "css" -> "text/css"
                            "js" -> "application/javascript"
                            else -> "image/png"
                        }
                        // The PNG is binary, so it gets no text encoding.
                        val encoding = if (name.endsWith(".png")) null else "UTF-8"
                        return@runCatching WebResourceResponse(mime, encoding, webView.context.assets.open("editor/$name"))
                    }
                    if (!path.startsWith("/media/")) return@runCatching empty()
                    val name = path.removePrefix("/media/")
                    // With a vault, media comes only from it and the directory branch below is
                    // never reached.
                    privateVault?.let { vault ->
                        val bytes = vault.media(name)
                        // 0x89 is the first byte of the PNG signature.
                        val mime = if (bytes.firstOrNull() == 0x89.toByte()) "image/png" else "image/jpeg"
                        return@runCatching WebResourceResponse(
                            mime,
                            null,
                            200,
                            "OK",
                            mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
                            // Wipes the vault bytes once the WebView has finished reading them.
                            object : java.io.ByteArrayInputStream(bytes) {
                                override fun close() {
                                    bytes.fill(0)
                                    super.close()
                                }
                            },
                        )
                    }
                    // canonicalFile resolves "..", so the parent check refuses files outside the
                    // directory.
                    val file = File(directory, name).canonicalFile
                    // For example "a1.jpg" passes, but "sub/a.jpg" fails the pattern because '/'
                    // is not allowed; names must be 1 to 180 characters.
                    if (!Regex("[A-Za-z0-9_.-]{1,180}").matches(name) || file.parentFile != directory || !file.isFile) {
                        return@runCatching empty()
                    }
                    // Only the header is read to sniff the type, and a shorter file leaves the
                    // rest zero.
                    val header = ByteArray(12)
                    FileInputStream(file).use { it.read(header) }
                    // A first byte of 0x89 gives PNG, otherwise the four ASCII bytes "RIFF" give
                    // WebP, and anything else is JPEG.
                    val mime = header.firstOrNull()?.let { first -> first == 0x89.toByte() }?.let { png -> if (png) "image/png" else null }
                        ?: when (String(header.take(4).map { it.toInt().toChar() }.toCharArray())) {
                            "RIFF" -> "image/webp"
                            else -> "image/jpeg"
                        }
                    WebResourceResponse(mime, null, FileInputStream(file))
                }.getOrElse { empty() }
            }

            // Returning true blocks every navigation away from the loaded page.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true
        }
        // Bridge methods run off the main thread, so both post their work to main.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun ready() {
                main.post {
                    if (!alive || store.account != account) return@post
                    // A null initial sends the JavaScript literal null.
                    val json = initial?.toString() ?: "null"
                    webView.evaluateJavascript("window.LuMi.init($json)") {
                        onReady()
                        // Queued commands run only after init has finished, then waiting becomes
                        // null so later commands go straight to the page.
                        waiting?.forEach { webView.evaluateJavascript(it, null) }; waiting = null
                    }
                }
            }

            @JavascriptInterface
            fun state(raw: String) {
                // States over 2,000,000 characters are ignored.
                if (raw.length > 2_000_000) return
                val value = runCatching { JSONObject(raw) }.getOrNull() ?: return
                // optInt returns 0 when the key is missing, so only version 3 states that contain
                // "doc" are kept.
                if (value.optInt("schemaVersion") != 3 || !value.has("doc")) return
                main.post {
                    if (!alive || store.account != account) return@post
                    state = value
                    onChange(value)
                }
            }
        }, "LumiNative")
        webView.loadUrl("https://lumi.local/editor/index.html")
        return webView
    }

    fun command(name: String, value: Any? = null) {
        if (!alive || store.account != account) return
        // The array gives the JSON encoding of any value, then the brackets are stripped: "a"
        // becomes "a" with its quotes, and null becomes null.
        val argument = JSONArray().put(value ?: JSONObject.NULL).toString().drop(1).dropLast(1)
        val script = "window.LuMi.command(${JSONObject.quote(name)},$argument)"
        val queue = waiting
        // While waiting is non-null, the page has not been initialised yet, so the script is held.
        if (queue != null) queue.add(script) else web?.evaluateJavascript(script, null)
    }

    fun theme(value: JSONObject) {
        // Not queued and not checked against alive; before create() it does nothing.
        web?.evaluateJavascript("window.LuMi.setTheme($value)", null)
    }

    fun hideKeyboard() {
        // Blur is queued or sent first, then the keyboard is hidden.
        command("blur")
        val view = web ?: return
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    fun flush(done: () -> Unit) {
        // With no WebView, done runs at once.
        val view = web ?: return done()
        // The result arrives as a JSON string literal; wrapping it in brackets and using
        // optString(0) unescapes it.
        view.evaluateJavascript("JSON.stringify(window.LuMi.snapshot())") { encoded ->
            if (alive && store.account == account) runCatching {
                val value = JSONObject(JSONArray("[$encoded]").optString(0))
                state = value
                onChange(value)
            }
            // done runs even when the editor is dead or parsing failed.
            done()
        }
    }

    fun destroy() {
        // Cleared first so callbacks already in flight drop their work.
        alive = false
        web?.let { view ->
            view.removeJavascriptInterface("LumiNative")
            view.stopLoading()
            view.destroy()
        }
        web = null
    }
}
