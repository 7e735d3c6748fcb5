/*
 * Drives the AdER screen against the test backend that ScreenTest provides. It covers listing and
 * reloading cartelle and plans, importing from the portal through the WebView's JavaScript
 * interface, reading a PDF on the server and uploading receipts. Data reaches the screen in three
 * ways here: written to the local database and announced through onDataChanged, put on the server
 * and fetched by the Aggiorna button, or fed to the scraper interface as the portal's pages would
 * feed it. Checks poll with waitUntil, since the screen's work finishes after a click returns.
 */
package com.solreza.homeagent.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.ServiceStandIns
import com.solreza.homeagent.ui.components.AderHtmlScraperInterface
import org.json.JSONObject
import org.robolectric.shadows.ShadowChoreographer
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.ui.components.receiptFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AderScreenTest : ScreenTest() {

    /**
     * True if any file the backend holds begins with prefix; receipt uploads are found this way by
     * their file name.
     */
    private fun serverHolds(prefix: String) = backend.files().any { it.startsWith(prefix) }

    @Test
    fun cartelleAndPlansAreListedReloadedAndRefreshed() {
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "C-DUE", importoTotale = 80.0))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "C-PAID", importoTotale = 20.0, stato = "SALDATA"))
        db.insertOrUpdateRata(RataAder(cartellaId = "Piano_7", numeroRata = 1, totaleRate = 2, dataScadenza = "2027-01-31", importo = 50.0))
        open("AdER")
        // Amounts are shown with a decimal comma and two digits, and a paid cartella is still
        // listed.
        assertTrue(Ui.shows("C-DUE • € 80,00") && Ui.shows("C-PAID • € 20,00") && Ui.shows("Piano_7"))
        // The plan has one stored instalment, none of them paid.
        assertTrue(Ui.shows("0/1 rate saldate"))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "C-NEW", importoTotale = 5.0))
        // Announcing a change makes the open screen reload from the database.
        HomeAgentScheduler.onDataChanged.tryEmit(Unit)
        Ui.waitUntil { Ui.shows("C-NEW") }
        // A PDF put on the server is read there; the screen only sees it after Aggiorna, under the
        // file's name and its amount.
        runBlocking { engine.uploadBillPdf(ip, port, file("SERVER-1.pdf", "Totale EUR 12,00 entro 31/03/2027")) }
        Ui.click("Aggiorna")
        Ui.waitUntil { Ui.shows("SERVER-1 • € 12,00") }
    }

    @Test
    fun portalImportStoresCartellePlansAndInstalmentsAndCreatesTasks() {
        // The dialog's progress bar animates for ever: frames must wait for the clock to advance.
        ShadowChoreographer.setPaused(true)
        ServiceStandIns().use { services ->
            db.saveGoogleOAuthCredentials("cid", "secret", "refresh", "ada@example.com", null)
            // A token cached by an earlier test belongs to an earlier stand-in.
            com.solreza.homeagent.engine.AndroidGmailClient::class.java.getDeclaredField("cachedAccessToken")
                .apply { isAccessible = true }.set(com.solreza.homeagent.engine.AndroidGmailClient, null)
            open("AdER")
            Ui.click("Importa dal portale")
            // The portal's scripts call this interface; the portal itself can't be reached here.
            val scraper = shadowOf(webView()).getJavascriptInterface("AndroidScraper") as AderHtmlScraperInterface
            // Unpaid cartelle come in daSaldare and paid ones in saldati; each doc becomes a
            // cartella named Cartella_<doc>.
            scraper.cartelleFound("""{"daSaldare":[{"doc":"2027A","creditor":"Regione","amount":"€ 1.234,50","pagopa":"301000000000000001","date":"31/01/2027"}],
                "saldati":[{"doc":"2020B","amount":"100,00","date":"01/02/2020"}]}""")
            // A task for the unpaid cartella (made while the dialog goes on to the plans).
            Ui.waitUntil { JSONObject(services.state("tasks.googleapis.com")).getJSONArray("lists").optJSONObject(0)?.getJSONArray("tasks")?.length() == 1 }
            // The plan is named Piano_<protocollo>, and the instalments that follow belong to it.
            scraper.plansFound("""[{"protocollo":"P9","numRate":"2","isApprovati":"S","utente":"u","ambito":"a"}]""")
            scraper.installmentsFound("""[{"num":1,"data":"28/02/2099","importo":"60,00","pagopa":"302"},{"num":2,"data":"31/03/2099","importo":"60,00","pagopa":"303"}]""")
            // "€ 1.234,50" is stored as 1234.5 and shown as 1234,50, with no thousands dot.
            Ui.waitUntil { Ui.shows("Piano_P9") && Ui.shows("Cartella_2027A • € 1234,50") }
            // A cartella from saldati is stored as paid.
            assertEquals("SALDATA", db.getAllCartelle().single { it.cartellaId == "Cartella_2020B" }.stato)
            assertEquals(listOf(1, 2), db.getAllRate().filter { it.cartellaId == "Piano_P9" }.map { it.numeroRata })
        }
    }

    @Test
    fun anAderPdfIsReadByTheServerAndComesBack() {
        open("AdER")
        Ui.click("Carica PDF AdER")
        // The picked PDF goes to the server, which reads the amount; the cartella is named after
        // the file.
        pick(file("PROSPETTO-9.pdf", "Importo EUR 321,00 scadenza 30/06/2027"))
        Ui.waitUntil { Ui.shows("PROSPETTO-9") }
        assertEquals(321.0, db.getAllCartelle().single { it.cartellaId.startsWith("PROSPETTO-9") }.importoTotale, 0.001)
    }

    @Test
    fun receiptsForAnInstalmentAndACartellaMarkThemPaid() {
        val rata = RataAder(cartellaId = "Piano_7", numeroRata = 1, totaleRate = 1, dataScadenza = "2027-01-31", importo = 50.0)
        db.insertOrUpdateRata(rata)
        open("AdER")
        Ui.click("Carica ricevuta")
        pick(file("rata1.pdf"))
        // The server keeps the receipt under a name that starts with the picked file's name and an
        // underscore, and the instalment is then marked paid.
        Ui.waitUntil { serverHolds("rata1_") }
        assertEquals("SALDATA", db.getAllRate().single().stato)

        db.insertOrUpdateCartella(CartellaAder(cartellaId = "C-DUE", importoTotale = 80.0))
        // Reload so the new cartella appears on the screen.
        HomeAgentScheduler.onDataChanged.tryEmit(Unit)
        Ui.waitUntil { Ui.shows("C-DUE") }
        Ui.click("Carica ricevuta")
        pick(file("saldo.pdf"))
        Ui.waitUntil { serverHolds("saldo_") }
        assertEquals("SALDATA", db.getAllCartelle().single { it.cartellaId == "C-DUE" }.stato)
    }

    @Test
    fun receiptsAreViewedOpenedAndPagoPaCodesCopied() {
        // Creates the receipt that the instalment below names, at the path receiptFile gives.
        receiptFile(context, "rata_ricevuta.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        db.insertOrUpdateRata(RataAder(cartellaId = "Piano_7", numeroRata = 1, totaleRate = 1, dataScadenza = "2027-01-31", importo = 50.0,
            stato = "SALDATA", ricevutaFilename = "rata_ricevuta.pdf"))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "C-DUE", importoTotale = 80.0, pagopaNoticeCode = "301999"))
        open("AdER")
        Ui.click("Vedi ricevuta")
        assertTrue(Ui.shows("Rata 1/1"))
        Ui.click("Chiudi")
        Ui.click("Apri")
        // Apri starts a chooser; the intent it wraps views the PDF.
        val chooser = shadowOf(context).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        Ui.click("Copia PagoPA")
        // Copia PagoPA puts the cartella's notice code on the clipboard.
        assertEquals("301999", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }
}
