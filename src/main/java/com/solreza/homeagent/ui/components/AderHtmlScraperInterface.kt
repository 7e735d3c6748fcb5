/*
 * Bridges page JavaScript in an Android WebView to Kotlin: each annotated method hands its string
 * argument unchanged to the matching constructor callback.
 */
package com.solreza.homeagent.ui.components

import android.webkit.JavascriptInterface

class AderHtmlScraperInterface(
    val onLog: (String) -> Unit,
    val onCartelleFound: (String) -> Unit,
    val onPlansFound: (String) -> Unit,
    val onInstallmentsJson: (String) -> Unit
) {
    /**
     * Page script calls these on a WebView background thread, so callbacks touching UI must switch
     * to the main thread.
     */
    @JavascriptInterface
    fun log(msg: String) {
        onLog(msg)
    }

    @JavascriptInterface
    fun cartelleFound(json: String) {
        onCartelleFound(json)
    }

    @JavascriptInterface
    fun plansFound(json: String) {
        onPlansFound(json)
    }

    @JavascriptInterface
    fun installmentsFound(json: String) {
        onInstallmentsJson(json)
    }
}
