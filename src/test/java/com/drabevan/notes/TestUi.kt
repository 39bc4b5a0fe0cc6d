package com.drabevan.notes

import android.content.Intent
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.drabevan.notes.core.PreviewStore
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Drives the Compose UI under Robolectric through its semantics tree, in every window (dialogs too):
 * the Compose ui-test artifacts are not served here.
 */
object TestUi {
    private val launched = mutableListOf<ActivityController<*>>()

    /** Robolectric keeps static state between tests while each test gets new app folders: start each test afresh. */
    @OptIn(InternalComposeUiApi::class)
    fun reset() {
        // An activity left open by an earlier test stalls Compose in the next one.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        // An open popup menu polls its position every frame, which never ends under the paused looper: like
        // the Compose test rule, park such infinite frame loops.
        WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
        PreviewStore::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        // Robolectric creates no manifest providers, so WorkManager's initialiser never runs: do its work. Work is
        // only queued, never run on its own: each test runs a sync itself.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).run { isAccessible = true; set(null, null) } }
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor {}.build())
        // Compose's static main dispatcher outlives Robolectric's reset of the looper and choreographer
        // (robolectric#9043): a post dropped by the reset left it "scheduled" forever, so effects never
        // ran in later tests. Point it at this test's choreographer and let it post again.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        mapOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)
            .forEach { (name, value) -> AndroidUiDispatcher::class.java.getDeclaredField(name).run { isAccessible = true; set(dispatcher, value) } }
    }

    fun store(): PreviewStore = PreviewStore.get(RuntimeEnvironment.getApplication())

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().also { launched += it; idle() }

    /** Runs the main looper through a few frames. */
    fun idle(frames: Int = 6) = repeat(frames) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

    /** Idles until [condition] holds, letting background threads finish; fails with the screen's texts. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            val result = runCatching(condition)
            if (result.getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw IllegalStateException("timed out waiting for $what; screen: ${texts()}", result.exceptionOrNull())
            Thread.sleep(15)
        }
    }

    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
        .flatMap { composeRoots(it) }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }

    fun label(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).filter { it.isNotEmpty() }.joinToString(" ")

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().map(::label).filter { it.isNotEmpty() }

    fun has(text: String) = texts().any { text in it }

    fun find(text: String, exact: Boolean = false): SemanticsNode = nodes().firstOrNull { label(it).let { l -> if (exact) l == text else text in l } }
        ?: error("no \"$text\" on screen: ${texts()}")

    private fun <T : Function<Boolean>> act(text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, exact: Boolean, run: (T) -> Unit) {
        var node: SemanticsNode? = find(text, exact)
        while (node != null && key !in node.config) node = node.parent
        run(checkNotNull(node?.config?.get(key)?.action) { "\"$text\" has no ${key.name}" })
        idle()
    }

    fun click(text: String, exact: Boolean = false) = act(text, SemanticsActions.OnClick, exact) { it() }
    fun longClick(text: String, exact: Boolean = false) = act(text, SemanticsActions.OnLongClick, exact) { it() }
    /** Types into the text field that shows [text] (its label, placeholder or content). */
    fun input(text: String, value: String, exact: Boolean = false) = act(text, SemanticsActions.SetText, exact) { it(AnnotatedString(value)) }
}
