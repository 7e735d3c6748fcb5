/*
 * Checks the Settings screen: the server address and connection test, Google sign-in and the full
 * sync, theme, biometric lock, the feature switches and their server actions, diagnostics, and
 * top-bar navigation. Switches are flipped through toggle, which finds them by the label of their
 * row. Server effects are read from backend.state(), where settings() gives the stored settings
 * object and "calls" lists the requests received. Local effects are checked through db.getSetting,
 * which returns string values.
 */
package com.solreza.homeagent.ui.screens

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.ServiceStandIns
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.theme.SeasonTheme
import com.solreza.homeagent.theme.ThemeManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : ScreenTest() {

    /** The switch on the row with this label. */
    private fun toggle(label: String) {
        // Walks the semantics nodes in order: finds the first node whose text equals label, then
        // the first toggleable node at or after it, and runs that node's OnClick action directly.
        // If the label is missing, indexOfFirst gives -1 and drop(-1) throws. Ui.idle lets the
        // resulting recomposition finish.
        val nodes = Ui.nodes()
        val index = nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        nodes.drop(index).first { it.config.contains(SemanticsProperties.ToggleableState) }.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.idle()
    }

    private fun settings() = backend.state()["settings"]!!.jsonObject

    @Test
    fun serverIsSavedAndTheConnectionTested() {
        open("Impostazioni")
        Ui.click("Test connessione")
        // The stored server answers, so the test reports success.
        Ui.waitUntil { Ui.shows("✅ Server Cloud Raggiungibile via HTTPS!") }
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and the second test fails.
        val downPort = ServerSocket(0).use { it.localPort }.toString()
        Ui.type("Porta Server", downPort)
        Ui.click("Salva server")
        // The port is stored in db as text.
        assertEquals(downPort, db.getSetting("server_port"))
        Ui.click("Test connessione")
        Ui.waitUntil { Ui.shows("❌ Connessione fallita. Verifica la connessione.") }
    }

    @Test
    fun googleLoginStatusRefreshAndSyncAll() {
        // The bill exists only on the server; the later sync reports it as 1 bill.
        runBlocking { engine.createManualBill(ip, port, Bill(provider = "Enel", amount = 10.0, dueDate = "2027-01-01")) }
        ServiceStandIns().use {
            open("Impostazioni")
            Ui.click("Cambia o Riconnetti Account Google")
            assertTrue(redirect(signInRedirect("bruno@example.com")))
            Ui.waitUntil { Ui.shows("Connesso come Bruno (bruno@example.com)") && Ui.shows("Google connesso") }
        }
        Ui.click("Sincronizza tutto")
        Ui.waitUntil { Ui.shows("✅ Sincronizzati: 1 bollette, 0 veicoli, 0 rate.") }
        // The sync time is stored as formatted text containing "/".
        assertTrue(db.getSetting("last_sync_time").contains("/"))
        Ui.click("Aggiorna stato")
        Ui.waitUntil { Ui.shows("Server 2.0.0") }
    }

    @Test
    fun themeSeasonAndModeAreApplied() {
        open("Impostazioni")
        Ui.click("Autunno")
        Ui.click("Scuro")
        // ThemeManager takes both choices as soon as they are clicked, and the season is stored by
        // its enum name.
        assertEquals(SeasonTheme.AUTUMN to "dark", ThemeManager.activeSeason to ThemeManager.activeMode)
        assertEquals("AUTUMN", db.getSetting("theme_season"))
    }

    @Test
    fun biometricLockOnlyWhereItCanAuthenticateWithItsTimeout() {
        // The shadow reports a strong biometric, so the lock switch can be turned on.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        open("Impostazioni")
        toggle("Blocco biometrico")
        Ui.type("Blocco dopo (secondi in background)", "90")
        // Both values are stored as strings: "true" and "90".
        assertEquals("true" to "90", db.getSetting("biometric_lock_enabled") to db.getSetting("biometric_lock_timeout"))
    }

    @Test
    fun googleAndMoneyLoverTogglesAndActionsReachTheServer() {
        open("Impostazioni")
        toggle("Scansione Gmail")
        toggle("Archivio Google Drive")
        toggle("Money Lover")
        // Each switch is stored here once the server has answered.
        Ui.waitUntil { settings().size == 3 && db.getSetting("gmail_enabled") == "false" }
        // One flip each leaves Gmail and Drive "false" and Money Lover "true" on the server.
        assertEquals(listOf("false", "false", "true"), listOf("gmail_enabled", "google_drive_enabled", "moneylover_enabled").map { settings()[it]!!.jsonPrimitive.content })
        // Each button is paired with the start of the message it shows once the server answers.
        for ((button, answer) in listOf("Riscansiona email" to "Scansione storica email avviata con successo!", "Sincronizza task" to "✅ Task sincronizzati (Server Cloud)!",
            "Test Drive" to "✅ Scrittura di prova eseguita (homeagent_drive_test_", "Migra su Drive" to "✅ Migrazione completata!")) {
            Ui.click(button)
            Ui.waitUntil { Ui.shows(answer) }
        }
        Ui.click("Sincronizza spese")
        // This action is checked only by the request the server receives.
        Ui.waitUntil { backend.state()["calls"]!!.jsonArray.any { it.jsonPrimitive.content == "POST /api/moneylover/sync-all" } }
    }

    @Test
    fun notificationsSchedulerStorageAndTopBar() {
        db.setSetting("gemini_model", "gemini-flash")
        open("Impostazioni")
        // The model name comes from the gemini_model setting.
        assertTrue(Ui.shows("Modello: gemini-flash") && Ui.shows("Chiave API: assente"))
        assertTrue(Ui.shows("Bollette: 1 • Veicoli: 0"))
        Ui.click("Invia notifica di prova")
        Ui.waitUntil { rows("notifications").size == 1 }
        Ui.click("Esegui scheduler ora")
        // Waits until the last-run label no longer reads "Mai".
        Ui.waitUntil { Ui.texts().any { it.startsWith("Ultima esecuzione: ") && !it.contains("Mai") } }
        Ui.click("Cerca")
        // The top bar's search opens the same dialog that Home opens.
        assertTrue(Ui.shows("Cerca in bollette, veicoli, AdER, spese"))
        Ui.click("Chiudi")
        Ui.click("Veicoli")
        assertTrue(Ui.shows("Nuovo veicolo"))
        Ui.click("Impostazioni")
        // Settings was already in the stack, so it is popped back to: back leads to the Dashboard.
        Ui.click("Indietro")
        assertTrue(Ui.shows("Totale da pagare"))
    }
}
