/*
 * Drives the real MainActivity without ui-test: reads the merged semantics of every Compose root
 * (the activity's window and each shown dialog) and invokes its actions. Robolectric never draws,
 * so each step runs the main looper a few frames and lays the roots out by hand.
 */
package com.ralberio.free

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.math.abs
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@OptIn(ExperimentalComposeUiApi::class)
class Ui(val activity: MainActivity) {
    companion object {
        fun launch(): Ui {
            // Compose's main dispatcher outlives Robolectric's looper reset between tests, and a
            // dispatch lost there would stall every later composition: let it post its queues again.
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(d, "scheduledFrameDispatch", false)
            return Ui(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { idle() }
        }
    }

    private fun roots(): List<RootForTest> {
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return windows.flatMap { find(it) }
    }

    private fun find(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper for about [ms] of its clock, a frame at a time. */
    fun idle(ms: Long = 100) {
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun texts(): List<String> = nodes().map { textOf(it) }.filter { it.isNotBlank() }
    fun has(text: String) = texts().any { it.contains(text) }

    /** Clicks the node showing [text], the nearest clickable node around it, or else the one beside it in its row. */
    fun tap(text: String) {
        val found = nodes().let { ns -> ns.firstOrNull { textOf(it) == text } ?: ns.firstOrNull { textOf(it).contains(text) } }
            ?: throw AssertionError("no \"$text\" in ${texts()}")
        var n: SemanticsNode? = found
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        (n ?: beside(found) ?: throw AssertionError("\"$text\" can't be clicked")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The clickable node nearest to [label] among those level with it (a labelled switch). */
    private fun beside(label: SemanticsNode): SemanticsNode? {
        var root = label
        while (root.parent != null) root = root.parent!!
        val b = label.boundsInRoot
        return all(root).filter { it.config.contains(SemanticsActions.OnClick) && it.boundsInRoot.let { r -> r.top < b.bottom && r.bottom > b.top } }
            .minByOrNull { abs(it.boundsInRoot.center.x - b.center.x) }
    }

    /** Sets the text of the [index]th text field. */
    fun type(text: String, index: Int = 0) {
        val field = nodes().filter { it.config.contains(SemanticsActions.SetText) }.getOrNull(index)
            ?: throw AssertionError("no text field $index in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Presses back in the topmost shown dialog, or else in the activity. */
    fun back() {
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.onBackPressed() ?: activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Idles until [text] shows, with real time for IO threads to answer. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs, "\"$text\"") { has(text) }

    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("no $what in ${texts()}")
            idle(48)
            Thread.sleep(20)
        }
    }
}
