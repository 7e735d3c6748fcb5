/*
 * Robolectric tests of MainActivity against a fresh database. They cover setup and login gating,
 * the bottom bar and the rail, opening a bill from a notification, the biometric lock timeout, the
 * crash handler and logout. Each test builds activities through start, which records them so that
 * tearDown can destroy them. Settings written to the database before start decide which screen
 * appears, and one test runs BackendStandIn as the server and reads what it received.
 */
package com.solreza.homeagent

import android.content.Intent
import android.os.Build
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.service.HomeAgentScheduler
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabaseHelper

    @Before
    fun setUp() {
        // Each test gets its own database. The bill highlight is cleared because
        // HomeAgentScheduler keeps that state outside any activity.
        db = TestSupport.freshDatabase(context)
        TestSupport.startManifestProviders()
        Ui.bindComposeToThisTest()
        HomeAgentScheduler.clearHighlightBill()
    }

    /**
     * Sets the two settings that make the activity skip setup and show the main sections.
     */
    private fun loggedIn() {
        db.setSetting("setup_completed", "true")
        db.setSetting("user_email", "ada@example.com")
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() drives the activity through create, start and resume, and the controller is recorded
     * for tearDown.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }

    @After
    fun tearDown() {
        // Ends the screens' collectors of the scheduler's flows, which outlive the test.
        started.forEach { it.pause().stop().destroy() }
        Ui.idle()
    }

    @Test
    fun startRegistersThePushTokenWithTheServer() {
        BackendStandIn().use { backend ->
            backend.pointAt(db)
            start()
            Ui.waitUntil { backend.state()["devices"]!!.jsonArray.isNotEmpty() }
            val device = backend.state()["devices"]!!.jsonArray.single().jsonObject
            val token = db.getSetting("fcm_token", "")
            assertTrue(token.isNotBlank())
            assertEquals(token to "${Build.MANUFACTURER} ${Build.MODEL}", device["fcm_token"]!!.jsonPrimitive.content to device["device_model"]!!.jsonPrimitive.content)
        }
    }

    /**
     * Without the login settings, the setup screen shows and the settings tab is absent.
     */
    @Test
    fun freshInstallShowsSetupWithoutBottomBar() {
        start()
        assertTrue(Ui.shows("Configurazione Home Agent"))
        assertTrue(Ui.hides("Impostazioni"))
    }

    @Test
    fun bottomBarReachesEverySectionAndBackReturns() {
        loggedIn()
        val controller = start()
        assertTrue(Ui.shows("Totale da pagare"))
        // Each pair is a tab label and a text that only its section shows, and the last step
        // returns to Home. Going to Spese and then Veicoli, back must return to Spese, and seeing
        // "Nuova voce" proves the back stack.
        for ((item, shown) in listOf("Bollette" to "Piani ricorrenti", "Spese" to "Nuova voce", "Veicoli" to "Nuovo veicolo",
            "AdER" to "Importa dal portale", "Impostazioni" to "Salva server", "Home" to "Totale da pagare")) {
            Ui.click(item)
            assertTrue(shown, Ui.shows(shown))
        }
        Ui.click("Spese")
        Ui.click("Veicoli")
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.shows("Nuova voce"))
    }

    @Test
    @Config(qualifiers = "w1600dp-h411dp-land")
    fun landscapeUsesTheRail() {
        loggedIn()
        start()
        val home = Ui.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Home") == true }
        // The rail stands at the left edge, from the top.
        assertTrue(home.boundsInRoot.left < 200f && home.boundsInRoot.top < 400f)
        Ui.click("Veicoli")
        assertTrue(Ui.shows("Nuovo veicolo"))
    }

    @Test
    fun billNotificationOpensBillsOverDashboardWithTheBillHighlighted() {
        loggedIn()
        // The bill id is passed as a string extra with category "bill". Back from the opened bills
        // section must land on the dashboard.
        val id = db.insertOrUpdateBill(Bill(provider = "Acea", amount = 33.0, dueDate = "2027-01-02"))
        val controller = start(Intent(context, MainActivity::class.java).putExtra("category", "bill").putExtra("bill_id", id.toString()))
        assertTrue(Ui.shows("Acea"))
        assertTrue(Ui.shows("Dalla notifica"))
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.shows("Totale da pagare"))
    }

    @Test
    fun biometricLockCoversTheAppAtStartAndAfterTheTimeout() {
        loggedIn()
        db.setSetting("biometric_lock_enabled", "true")
        // With a 30 s timeout, advancing the clock 31 s while the activity is stopped must bring
        // the lock back on resume.
        db.setSetting("biometric_lock_timeout", "30")
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val controller = start()
        assertTrue(Ui.shows("Accedi all'app"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Ui.idle()
        assertTrue(Ui.hides("Accedi all'app"))

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        controller.start().resume()
        assertTrue(Ui.shows("Accedi all'app"))
    }

    @Test
    fun uncaughtExceptionWritesTheLogAndOpensCrashActivity() {
        // The previous default handler is restored as soon as the activity's handler has been
        // read, so that handler does not stay installed for later tests. Anything it throws is
        // ignored, because only its side effects are checked.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Recreated, as on a rotation: the handler is installed again.
        start().recreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (ignored: Throwable) {
        }
        assertTrue(File(context.filesDir, "last_crash.txt").readText().contains("Error: boom"))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("crash_log")!!.contains("boom"))
        // Opened once, though the activity was created twice.
        assertTrue(generateSequence { shadowOf(context).nextStartedActivity }.none { it.component?.className == CrashActivity::class.java.name })
    }

    @Test
    fun logoutFromSettingsReturnsToSetup() {
        loggedIn()
        start()
        Ui.click("Impostazioni")
        Ui.click("Disconnetti Account")
        Ui.click("Disconnetti")
        // Logout completes asynchronously, so the test waits for the setup screen before it checks
        // the database.
        Ui.waitUntil { Ui.shows("Configurazione Home Agent") }
        assertFalse(db.isLoggedIn())
    }
}
