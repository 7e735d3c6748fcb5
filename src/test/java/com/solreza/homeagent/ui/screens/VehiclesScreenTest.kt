/*
 * Checks the Vehicles screen: the list and its reloads, the vehicle form, the odometer update, and
 * payments with a receipt. Vehicles are seeded locally through db, on the server through engine,
 * or both. Server rows are read through rows("vehicles"), and payments() takes the payments array
 * of that table's single row. Each save or delete waits for the server row to change, then checks
 * that the local copy in db matches.
 */
package com.solreza.homeagent.ui.screens

import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.service.HomeAgentScheduler
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehiclesScreenTest : ScreenTest() {

    /**
     * single() throws unless the server holds exactly one vehicle.
     */
    private fun payments() = rows("vehicles").single()["payments"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun vehiclesAreListedReloadedAndRefreshedWithTheirDeadlines() {
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB123CD", roadTaxDueDate = "2027-01-31"))
        open("Veicoli")
        assertTrue(Ui.shows("Panda • AB123CD"))
        // The ISO due date is shown as day/month/year.
        assertTrue(Ui.shows("Bollo: 31/01/2027"))
        db.insertOrUpdateVehicle(Vehicle(id = "v2", name = "Vespa", plate = "X1"))
        // A vehicle inserted only locally appears once onDataChanged is emitted.
        HomeAgentScheduler.onDataChanged.tryEmit(Unit)
        Ui.waitUntil { Ui.shows("Vespa") }
        // A vehicle created only on the server appears after "Aggiorna".
        runBlocking { engine.saveVehicle(ip, port, Vehicle(id = "v3", name = "Golf", plate = "GG1")) }
        Ui.click("Aggiorna")
        Ui.waitUntil { Ui.shows("Golf • GG1") }
    }

    @Test
    fun vehicleFormRefusesNoPlateThenAddsEditsAndDeletes() {
        open("Veicoli")
        Ui.click("Nuovo veicolo")
        Ui.type("Nome veicolo", "Punto")
        Ui.click("Salva veicolo")
        // A missing plate is refused with this message, and nothing is saved.
        assertTrue(Ui.shows("Nome e targa sono obbligatori"))
        Ui.type("Targa", "pu123nt")
        Ui.click("Salva veicolo")
        Ui.waitUntil { rows("vehicles").size == 1 }
        // The plate is stored in upper case: "pu123nt" becomes "PU123NT".
        assertEquals("PU123NT", db.getAllVehicles().single().plate)

        Ui.click("Modifica")
        Ui.type("Nome veicolo", "Punto Evo")
        Ui.click("Salva veicolo")
        Ui.waitUntil { rows("vehicles").single()["name"]!!.jsonPrimitive.content == "Punto Evo" }

        Ui.click("Elimina")
        Ui.click("Conferma eliminazione")
        Ui.waitUntil { rows("vehicles").isEmpty() }
        assertTrue(db.getAllVehicles().isEmpty())
    }

    @Test
    fun odometerUpdateReachesTheServer() {
        runBlocking { engine.saveVehicle(ip, port, Vehicle(id = "v1", name = "Panda", plate = "AB1")) }
        // The vehicle exists on both sides, so the update has a server row to change.
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB1"))
        open("Veicoli")
        Ui.click("Km")
        Ui.type("Chilometri attuali", "45000")
        Ui.click("Salva km")
        // The kilometres are stored as a whole number, "45000".
        Ui.waitUntil { rows("vehicles").single()["current_odometer_km"]!!.jsonPrimitive.content == "45000" }
        assertEquals(45000, db.getAllVehicles().single().currentOdometerKm)
    }

    @Test
    fun paymentsAreListedAddedWithReceiptEditedViewedAndDeleted() {
        runBlocking { engine.saveVehicle(ip, port, Vehicle(id = "v1", name = "Panda", plate = "AB1")) }
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB1"))
        open("Veicoli")
        Ui.click("Aggiungi pagamento")
        Ui.type("Tipo", "bollo")
        Ui.type("Importo pagamento", "180")
        Ui.click("Allega ricevuta")
        // Attaches a file named bollo.pdf as the receipt.
        pick(file("bollo.pdf"))
        Ui.click("Salva pagamento")
        // The new payment and its receipt are on the server.
        Ui.waitUntil { payments().singleOrNull()?.get("receipt_pdf_filename")?.jsonPrimitive?.content?.startsWith("bollo_") == true }
        val local = db.getVehiclePayments("v1").single()
        // The local payment keeps the same "bollo_" receipt name prefix.
        assertTrue(local.receiptFilename!!.startsWith("bollo_"))

        Ui.click("Pagamenti")
        // The list shows the type and the amount.
        assertTrue(Ui.shows("bollo • € 180,00"))
        Ui.click("Ricevuta")
        assertTrue(Ui.shows("Panda - bollo"))
        Ui.click("Chiudi")
        // Both the viewer and the payments dialog close with "Chiudi".
        if (Ui.hides("Modifica pagamento")) Ui.click("Pagamenti")
        Ui.click("Modifica pagamento")
        Ui.type("Importo pagamento", "200")
        Ui.click("Salva pagamento")
        // The edited amount is stored on the server as "200.0".
        Ui.waitUntil { payments().any { it["amount"]!!.jsonPrimitive.content == "200.0" } }
        assertEquals(200.0, db.getVehiclePayments("v1").single().amount, 0.0)

        Ui.click("Pagamenti")
        Ui.click("Elimina pagamento")
        Ui.click("Conferma eliminazione")
        // Deleting removes the payment both on the server and locally.
        Ui.waitUntil { payments().isEmpty() }
        assertTrue(db.getVehiclePayments("v1").isEmpty())
    }
}
