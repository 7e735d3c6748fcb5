package com.solreza.homeagent

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's launcher here (README, "Start"): MainActivity under Robolectric, the backend stand-in
 * running and the settings pointing at it; the screen it shows is saved as target/screen.png.
 * -Dstart.loggedIn=true starts it with setup done and a user logged in, so the Dashboard shows.
 * Not part of the test run: only -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        BackendStandIn().use { backend ->
            val db = TestSupport.freshDatabase(context)
            backend.pointAt(db)
            if (System.getProperty("start.loggedIn") == "true") {
                db.setSetting("setup_completed", "true")
                db.setSetting("user_email", "utente@example.com")
            }
            TestSupport.startManifestProviders()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Ui.idle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${out.absolutePath}\n" + Ui.texts().joinToString(" | "))
        }
    }
}
