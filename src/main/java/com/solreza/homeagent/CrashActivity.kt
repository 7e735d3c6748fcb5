/*
 * Shows the crash report passed in the crash_log intent extra, building every view in code with no
 * layout resource. The screen holds a title, the log as scrollable, selectable monospace text, and
 * a button that finishes the activity.
 */
package com.solreza.homeagent

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CrashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to a fixed message when the intent has no crash_log extra, so the screen
        // still opens.
        val crashLog = intent.getStringExtra("crash_log") ?: "Nessun dettaglio disponibile"

        // Layout programmatico
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 64, 32, 32)
        }

        val title = TextView(this).apply {
            text = "⚠️ Home Agent — Crash Report"
            textSize = 20f
            setPadding(0, 0, 0, 24)
        }

        val scrollView = ScrollView(this)
        val textView = TextView(this).apply {
            text = crashLog
            textSize = 12f
            // Selectable text lets the user copy the log out of the screen.
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            setPadding(0, 0, 0, 32)
        }
        // The ScrollView lets long stack traces scroll instead of being cut off.
        scrollView.addView(textView)

        val closeButton = Button(this).apply {
            text = "Chiudi"
            setOnClickListener { finish() }
        }

        mainLayout.addView(title)
        mainLayout.addView(scrollView)
        mainLayout.addView(closeButton)

        setContentView(mainLayout)
    }
}
