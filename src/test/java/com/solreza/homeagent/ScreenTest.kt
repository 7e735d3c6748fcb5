package com.solreza.homeagent

import android.app.Activity
import android.content.Intent
import android.net.Uri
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

    protected fun file(name: String, text: String = "ricevuta") = File(context.cacheDir, name).apply { writeText(text) }
}
