package com.solreza.homeagent

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Reads and drives what Compose shows in every window (activities and dialogs), through the merged
 * semantics tree, as ui-test would; ui-test itself is not served here.
 */
object Ui {
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(global) as List<View>).filter { it.isAttachedToWindow && it.isShown }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        idle()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return windowRoots().flatMap { composeRoots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text, description and field value on screen. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** True once some text contains this; looks again for a while, as screens load their data on other threads. */
    fun shows(text: String) = find { texts().any { it.contains(text) }.takeIf { it } } ?: false

    /** True when no text contains this, now. */
    fun hides(text: String) = texts().none { it.contains(text) }

    /** Clicks the element that shows exactly this text or description (or its clickable parent). */
    fun click(text: String) {
        fun clickable(n: SemanticsNode?): SemanticsNode? =
            if (n == null || n.config.getOrNull(SemanticsActions.OnClick) != null) n else clickable(n.parent)
        val node = find { nodes().filter { text in it.words() }.firstNotNullOfOrNull { clickable(it) } }
            ?: error("Nothing clickable shows \"$text\"; on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    // A window can take a moment to be attached, and data to load: looks again for up to five seconds.
    private fun <T> find(lookup: () -> T?): T? {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) { lookup()?.let { return it }; Thread.sleep(20) }
        return lookup()
    }

    /** Types into the text field with this label. */
    fun type(label: String, value: String) {
        val node = find { nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.words().any { it == label } } }
            ?: error("No field \"$label\"; on screen: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * Compose keeps one main-thread dispatcher for the process, bound to the Choreographer of the
     * first test; Robolectric gives each test a new one, so later tests would never get a frame.
     * Call before starting a test's activity: the dispatcher is rebound to this test's Choreographer.
     */
    fun bindComposeToThisTest() {
        val cls = AndroidUiDispatcher::class.java
        val constructor = cls.getDeclaredConstructor(Choreographer::class.java, Handler::class.java).apply { isAccessible = true }
        val dispatcher = constructor.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
        val lazy = cls.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, dispatcher + dispatcher.frameClock)
        (cls.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    }

    /**
     * Runs the main looper a second ahead, so that posted work and animations (screen transitions)
     * finish. Compose runs some measure passes only when it draws, which Robolectric doesn't:
     * they are forced here.
     */
    fun idle() = repeat(10) {
        // Compose's own sender of these runs on the first test's dispatcher only.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        windowRoots().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the main looper until the condition holds: network work runs on other threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) error("Timed out; on screen: ${texts()}")
            Thread.sleep(20)
        }
    }
}
