/*
 * Drives the Bollette screen against the ScreenTest backend: listing and reloading bills, the
 * manual bill form, deletion, receipt upload, the recurring plans and the top bar's navigation.
 * Where it matters, each test checks both sides: the local database through db, and the server's
 * stored rows through rows(table), whose values come back as JSON primitives. The engine calls put
 * data on the server directly, so the screen only sees that data after Aggiorna.
 */
package com.solreza.homeagent.ui.screens

import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.service.HomeAgentScheduler
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillsScreenTest : ScreenTest() {

    @Test
    fun billsAreListedReloadedOnDataChangeAndRefreshedFromTheServer() {
        open("Bollette")
        // Shown on opening, before the test adds any bill.
        assertTrue(Ui.shows("Bolletta di esempio"))
        db.insertOrUpdateBill(Bill(provider = "Hera", serviceType = "tari", amount = 12.0, dueDate = "2027-02-01"))
        HomeAgentScheduler.onDataChanged.tryEmit(Unit)
        Ui.waitUntil { Ui.shows("Hera") }
        // The row shows its service's label.
        assertTrue(Ui.shows("TARI / Rifiuti"))

        // Created on the server alone; the screen finds it only when Aggiorna fetches.
        runBlocking { engine.createManualBill(ip, port, Bill(provider = "Iren", amount = 30.0, dueDate = "2027-03-01")) }
        Ui.click("Aggiorna")
        Ui.waitUntil { Ui.shows("Iren") }
    }

    @Test
    fun manualBillFormRefusesAnEmptyAmountThenSavesLocallyAndOnTheServer() {
        open("Bollette")
        Ui.click("Nuova bolletta")
        Ui.type("Fornitore", "Acea")
        Ui.click("Salva bolletta")
        // With no amount, the form refuses to save and says why.
        assertTrue(Ui.shows("Fornitore e importo sono obbligatori"))
        // A decimal comma is accepted.
        Ui.type("Importo", "41,50")
        Ui.click("Salva bolletta")
        // The save reaches the server's bills table, and then the local bill gets the server id.
        Ui.waitUntil { rows("bills").isNotEmpty() }
        assertTrue(Ui.shows("Acea"))
        assertEquals("Acea", rows("bills").single()["provider"]!!.jsonPrimitive.content)
        Ui.waitUntil { db.getAllBills().first { it.provider == "Acea" }.serverId != null }
    }

    @Test
    fun deletingABillRemovesItHereAndOnTheServer() {
        // The bill exists on the server and locally with the server id, so deleting it has
        // something to remove on both sides.
        val sid = runBlocking { engine.createManualBill(ip, port, Bill(provider = "Tari", amount = 99.0, dueDate = "2027-04-01")).getOrThrow() }
        db.insertOrUpdateBill(Bill(serverId = sid, provider = "Tari", amount = 99.0, dueDate = "2027-04-01"))
        // Every other local bill is removed, so the screen shows a single Elimina button.
        db.getAllBills().filter { it.provider != "Tari" }.forEach { db.writableDatabase.delete("bills", "id = ?", arrayOf(it.id.toString())) }
        open("Bollette")
        Ui.click("Elimina")
        Ui.click("Conferma eliminazione")
        // The dialog names the bill until the server's answer has been handled.
        Ui.waitUntil { rows("bills").isEmpty() && Ui.hides("Tari") }
        // No deletion is left pending once the server has confirmed it.
        assertTrue(db.getPendingDeletedBills().isEmpty())
    }

    @Test
    fun receiptUploadMarksTheBillPaidAndTheReceiptCanBeViewed() {
        val sid = runBlocking { engine.createManualBill(ip, port, Bill(provider = "Gas", amount = 20.0, dueDate = "2027-05-01")).getOrThrow() }
        db.insertOrUpdateBill(Bill(serverId = sid, provider = "Gas", amount = 20.0, dueDate = "2027-05-01"))
        open("Bollette")
        Ui.click("Carica ricevuta")
        pick(file("ricevuta_gas.pdf"))
        // The upload marks the bill paid locally, then on the server.
        Ui.waitUntil { db.getAllBills().first { it.provider == "Gas" }.isPaid }
        Ui.waitUntil { rows("bills").single()["is_paid"]!!.jsonPrimitive.content == "true" }
        Ui.click("Vedi ricevuta")
        // The viewer names the bill with its amount.
        assertTrue(Ui.shows("Gas (€ 20,00)"))
    }

    @Test
    fun recurringPlansAreAddedEditedToggledAndDeleted() {
        open("Bollette")
        Ui.click("Nuovo piano")
        Ui.type("Nome piano", "Mutuo")
        Ui.type("Importo piano", "500")
        Ui.click("Salva piano")
        // Saving is done only when both the server row and the local plan's server id exist.
        Ui.waitUntil { rows("recurring").size == 1 && db.getAllRecurringPayments().single().serverId != null }
        // The list holds the plan's server id once the sync after the creation is done.
        Ui.waitUntil { db.getSetting("last_sync_time") != "Pre-caricato" }
        Ui.idle()
        assertTrue(Ui.shows("Mutuo"))

        Ui.click("Modifica")
        Ui.type("Importo piano", "550")
        Ui.click("Salva piano")
        // The server stores the amount as a decimal, so 550 comes back as 550.0.
        Ui.waitUntil { rows("recurring").single()["amount"]!!.jsonPrimitive.content == "550.0" }

        // The first toggleable node is taken as the plan's active switch, and its click action is
        // invoked directly.
        val toggle = Ui.nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) }
        toggle.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        // The server stores the flag as 0 or 1.
        Ui.waitUntil { rows("recurring").single()["is_active"]!!.jsonPrimitive.content == "0" }
        assertFalse(db.getAllRecurringPayments().single().isActive)

        Ui.click("Elimina piano")
        Ui.click("Conferma eliminazione")
        Ui.waitUntil { rows("recurring").isEmpty() }
        assertTrue(db.getAllRecurringPayments().isEmpty())
    }

    @Test
    fun aPlanNotYetOnTheServerIsEditedToggledAndDeletedHereAlone() {
        // Stored locally only, with no server id; the loop below creates server plans until one's
        // id reaches this local id.
        val localId = db.insertOrUpdateRecurringPayment(RecurringPayment(name = "Palestra", amount = 40.0, synced = false))
        // The server holds a plan of its own under the number that is this plan's local id.
        generateSequence { runBlocking { engine.createRecurringPayment(ip, port, RecurringPayment(name = "Affitto", amount = 700.0)).getOrThrow() } }
            .first { it >= localId }
        // The server's rows before the screen acts on the unsynced plan.
        val onServer = rows("recurring")
        open("Bollette")
        Ui.click("Modifica")
        Ui.type("Importo piano", "45")
        Ui.click("Salva piano")
        Ui.waitUntil { db.getAllRecurringPayments().single().amount == 45.0 }
        Ui.nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) }
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        Ui.waitUntil { !db.getAllRecurringPayments().single().isActive }
        Ui.click("Elimina piano")
        Ui.click("Conferma eliminazione")
        Ui.waitUntil { db.getAllRecurringPayments().isEmpty() && Ui.hides("Eliminare il piano Palestra?") }
        // Editing, toggling and deleting a plan with no server id leave the server's rows
        // unchanged.
        assertEquals(onServer, rows("recurring"))
    }

    @Test
    fun topBarGoesBackAndToVehiclesAndAder() {
        open("Bollette")
        Ui.click("Veicoli")
        assertTrue(Ui.shows("Nuovo veicolo"))
        Ui.click("Bollette")
        Ui.click("AdER")
        assertTrue(Ui.shows("Importa dal portale"))
        Ui.click("Bollette")
        Ui.click("Indietro")
        // Indietro leaves the Bills screen, so its recurring plans section is gone.
        assertTrue(Ui.hides("Piani ricorrenti"))
    }
}
