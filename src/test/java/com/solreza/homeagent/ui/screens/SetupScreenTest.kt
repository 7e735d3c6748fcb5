/*
 * Checks the three-step setup wizard: server address, Google sign-in, feature switches, and a
 * final step that asks for the Money Lover password and runs the first sync. freshInstall runs
 * before each test and marks setup as not done, so opening "Home" shows the wizard. serverStep
 * fills in the server and starts the sign-in, and the test then answers it with a redirect inside
 * ServiceStandIns. The tests cover the completed wizard, rejected or failed sign-ins, a failing
 * first sync, and restarting the wizard from Settings.
 */
package com.solreza.homeagent.ui.screens

import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.ServiceStandIns
import com.solreza.homeagent.Ui
import com.solreza.homeagent.service.HomeAgentScheduler
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest : ScreenTest() {

    @Before
    fun freshInstall() {
        // Setup not completed and an empty email make the app open on the wizard.
        db.setSetting("setup_completed", "false")
        db.setSetting("user_email", "")
    }

    private fun serverStep() {
        open("Home")
        Ui.type("Host del server", "127.0.0.1")
        // Points the wizard at the test backend's port.
        Ui.type("Porta", port)
        Ui.click("Accedi con Google")
    }

    @Test
    fun theWizardCompletesAndOpensTheDashboard() {
        ServiceStandIns().use {
            serverStep()
            assertTrue(redirect(signInRedirect("ada.rossi@example.com")))
            Ui.waitUntil { Ui.shows("Scansione Gmail") }
            // The email returned by the sign-in is stored locally.
            assertEquals("ada.rossi@example.com", db.getUserEmail())
            // The first switch is Gmail's.
            Ui.nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) }
                .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            // Gmail was switched off above, which the asserts at the end check.
            Ui.click("Continua")
            Ui.waitUntil { Ui.shows("Password Money Lover") }
            // The last step pre-fills the signed-in email.
            assertTrue(Ui.texts().contains("ada.rossi@example.com"))
            Ui.type("Password Money Lover", "segreta")
            Ui.click("Completa configurazione")
            Ui.waitUntil { Ui.shows("Totale da pagare") }
            // A bill's notification now opens Bills, though the app started before the setup.
            HomeAgentScheduler.setHighlightBill(null, "Bolletta di esempio", null)
            Ui.waitUntil { Ui.shows("Piani ricorrenti") }
            HomeAgentScheduler.clearHighlightBill()
        }
        // Completing the wizard stores the flag, the port and the switch state in db.
        assertEquals("true", db.getSetting("setup_completed"))
        assertEquals(port, db.getSetting("server_port"))
        assertEquals("false", db.getSetting("gmail_enabled"))
        val state = backend.state()
        // The server received the switches and the Money Lover account with its wallet.
        assertEquals("false", state["settings"]!!.jsonObject["gmail_enabled"]!!.jsonPrimitive.content)
        assertEquals("Conto Principale", state["moneylover"]!!.jsonObject["wallet"]!!.jsonPrimitive.content)
    }

    @Test
    fun aRefusedCancelledOrUnreachableSignInStaysOnTheFirstStep() {
        ServiceStandIns().use {
            serverStep()
            // A callback on another host, or over plain HTTP, is not taken as the sign-in's.
            assertFalse(redirect("http://other.example/api/auth/google/callback?code=stolen"))
            assertFalse(redirect("http://auth-server.example/api/auth/google/callback?code=stolen"))
            // This redirect is taken, but the user refused consent, so the wizard reports the
            // sign-in as cancelled and offers the button again.
            assertTrue(redirect(signInRedirect("deny@example.com")))
            assertTrue(Ui.shows("Accesso Google annullato"))
            assertTrue(Ui.shows("Accedi con Google"))
            Ui.click("Accedi con Google")
            // A code the server never issued is accepted as a redirect but fails server-side
            // authentication, and no login is stored.
            assertTrue(redirect("https://auth-server.example/api/auth/google/callback?code=not-issued"))
            Ui.waitUntil { Ui.texts().any { it.startsWith("Errore autenticazione Cloud:") } }
            assertFalse(db.isLoggedIn())
            // A server that can't be reached: told after the sign-in, still on step 1 with the button enabled.
            Ui.type("Porta", ServerSocket(0).use { s -> s.localPort }.toString())
            Ui.click("Accedi con Google")
            assertTrue(redirect(signInRedirect("ada@example.com")))
            Ui.waitUntil { Ui.texts().any { it.startsWith("Errore autenticazione Cloud: Failed to connect") } }
            // The wizard stays on step 1.
            assertTrue(Ui.shows("Passo 1 di 3"))
            val button = Ui.nodes().single { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Accedi con Google" } == true }
            // The button is enabled again, so the user can retry.
            assertFalse(button.config.contains(SemanticsProperties.Disabled))
        }
    }

    @Test
    fun aFailedFirstSyncShowsItsErrorAndDoesNotCompleteTheSetup() {
        ServiceStandIns().use {
            serverStep()
            assertTrue(redirect(signInRedirect("ada@example.com")))
            Ui.waitUntil { Ui.shows("Continua") }
            Ui.click("Continua")
            Ui.waitUntil { Ui.shows("Completa configurazione") }
            // Moves the port to one that nothing listens on and closes the backend, so the first
            // sync cannot succeed.
            db.setSetting("server_port", ServerSocket(0).use { s -> s.localPort }.toString())
            backend.close()
            Ui.click("Completa configurazione")
            Ui.waitUntil { Ui.texts().any { it.startsWith("❌") } }
            assertTrue(Ui.hides("Totale da pagare"))
            // The error is shown, the dashboard is not opened, and setup stays not completed.
            assertEquals("false", db.getSetting("setup_completed"))
        }
    }

    @Test
    fun theWizardRestartsFromSettingsOverTheStoredSettings() {
        // Stored as completed, so "Impostazioni" can be opened directly.
        db.setSetting("setup_completed", "true")
        db.setSetting("user_email", "ada@example.com")
        open("Impostazioni")
        Ui.click("Avvia Configurazione Guidata")
        assertTrue(Ui.shows("Configurazione Home Agent"))
        // The restarted wizard is pre-filled with the stored host and port.
        assertTrue(Ui.texts().contains("127.0.0.1") && Ui.texts().contains(port))
    }
}
