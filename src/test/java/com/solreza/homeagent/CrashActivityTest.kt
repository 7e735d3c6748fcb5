/*
 * Starts CrashActivity with a crash_log extra and checks that the text appears somewhere in its
 * view tree. It then presses the close button and expects the activity to be finishing.
 */
package com.solreza.homeagent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashActivityTest {
    /**
     * Collects every TextView's text depth-first, including buttons, since Button extends
     * TextView.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheCrashLogItIsGivenAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CrashActivity::class.java)
            .putExtra("crash_log", "Thread: main\nError: boom")
        val controller = Robolectric.buildActivity(CrashActivity::class.java, intent).setup()
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        assertTrue(texts(root).contains("Thread: main\nError: boom"))

        // Finds the close button by position, as the third child of the content view's first
        // child, so it depends on that layout order.
        val close = root.getChildAt(0).let { it as ViewGroup }.getChildAt(2) as Button
        close.performClick()
        assertTrue(controller.get().isFinishing)
    }
}
