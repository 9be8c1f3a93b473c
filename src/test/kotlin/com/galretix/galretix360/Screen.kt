package com.galretix.galretix360

import android.app.Activity
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

fun idleMain(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until cond holds, letting background threads run in between. */
fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (cond()) return true
        Thread.sleep(50)
    }
    return cond()
}

/**
 * Compose keeps one main-thread dispatcher for the process, bound to the first test's Choreographer;
 * Robolectric clears the looper between tests, which can leave it waiting for a frame that never
 * comes. This points it at this test's Choreographer and lets it dispatch again.
 */
private fun resetComposeMainDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

/** Starts MainActivity as the launcher does. */
fun launchMain(): Screen {
    resetComposeMainDispatcher()
    return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get()).idle()
}

@OptIn(ExperimentalComposeUiApi::class)
/** Drives a Compose screen under Robolectric through its semantics tree (no ui-test here). */
class Screen(val activity: Activity) {

    /** Idles, then measures and lays out: Robolectric draws no frames, which would do it. */
    fun idle(ms: Long = 100): Screen = apply {
        idleMain(ms)
        roots().forEach { it.measureAndLayoutForTest() }
        idleMain(0)
    }

    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean): Boolean = waitUntil(timeoutMs) { idle(0); cond() }

    private fun roots(): List<ViewRootForTest> {
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.flatMap { find(it) }
    }

    private fun find(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
        else -> emptyList()
    }

    // The unmerged tree: the merged one leaves out some lazy list items.
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out.add(node)
            node.children.forEach { walk(it) }
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.allTexts(): List<String> = texts() + children.flatMap { it.allTexts() }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { it == text }

    fun hasPart(part: String): Boolean = texts().any { it.contains(part) }

    private fun nodeWith(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && text in node.allTexts() }
            ?: error("no clickable \"$text\" in ${texts()}")

    fun click(text: String): Screen {
        nodeWith(text).config[SemanticsActions.OnClick].action!!.invoke()
        return idle()
    }

    fun isEnabled(text: String): Boolean =
        nodeWith(text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field labelled (or hinted) by label. */
    fun type(label: String, value: String): Screen {
        val field = nodes().first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && label in node.allTexts()
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        return idle()
    }
}
