package com.solreza.homeagent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.solreza.homeagent.ui.components.GoogleSignIn
import java.net.HttpURLConnection
import java.net.URL
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** A screen test: the backend stand-in running, the app started logged in from MainActivity. */
abstract class ScreenTest {
    protected val context = RuntimeEnvironment.getApplication()
    protected lateinit var backend: BackendStandIn
    protected lateinit var db: AppDatabaseHelper
    protected lateinit var activity: MainActivity
    protected val engine by lazy { SyncEngine(context) }
    protected val ip = "127.0.0.1"
    protected val port get() = backend.port.toString()

    @Before
    fun startBackend() {
        backend = BackendStandIn()
        db = TestSupport.freshDatabase(context)
        backend.pointAt(db)
        TestSupport.startManifestProviders()
        Ui.bindComposeToThisTest()
        db.setSetting("setup_completed", "true")
        db.setSetting("user_email", "ada@example.com")
    }

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stopBackend() {
        // Its windows would otherwise stay among the ones Ui reads in the next test.
        controller?.pause()?.stop()?.destroy()
        // Lets the disposed screens' collectors of HomeAgentScheduler.onDataChanged (a flow that
        // outlives the test) end, so they don't hold up the next test's emissions.
        Ui.idle()
        backend.close()
    }

    /** Starts the app and opens a section from the bottom bar. */
    protected fun open(section: String) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        if (section != "Home") Ui.click(section)
    }

    protected fun rows(key: String): List<JsonObject> = backend.state()[key]!!.jsonArray.map { it.jsonObject }

    /** Answers the document picker that the screen opened with this file. */
    protected fun pick(file: File) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("No picker was opened")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.idle()
    }

    /** The WebView that a dialog (the Google sign-in) shows. */
    protected fun webView(): WebView {
        fun find(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.firstNotNullOfOrNull { find(it) } ?: error("No WebView is shown")
    }

    /** The URL of the Google sign-in stand-in's redirect to the app's callback. */
    protected fun signInRedirect(loginHint: String): String {
        val connection = URL(GoogleSignIn.authUrl(loginHint)).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    /** What a page's redirect to this URL makes the WebView ask its client; true when it was intercepted. */
    protected fun redirect(url: String): Boolean {
        val view = webView()
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request).also { Ui.idle() }
    }

    protected fun file(name: String, text: String = "ricevuta") = File(context.cacheDir, name).apply { writeText(text) }
}
