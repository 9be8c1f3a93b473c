package com.galretix.galretix360

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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

/** Drives a Compose screen under Robolectric through its semantics tree (no ui-test here). */
class Screen(private val activity: Activity) {

    fun idle(ms: Long = 100): Screen = apply { idleMain(ms) }

    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean): Boolean = waitUntil(timeoutMs, cond)

    private fun roots(): List<ViewRootForTest> {
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.flatMap { find(it) }
    }

    private fun find(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out.add(node)
            node.children.forEach { walk(it) }
        }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { it == text }

    fun hasPart(part: String): Boolean = texts().any { it.contains(part) }

    private fun nodeWith(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.texts().any { it == text } && node.config.getOrNull(SemanticsActions.OnClick) != null }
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
            node.config.getOrNull(SemanticsActions.SetText) != null && node.texts().any { it == label }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        return idle()
    }
}
