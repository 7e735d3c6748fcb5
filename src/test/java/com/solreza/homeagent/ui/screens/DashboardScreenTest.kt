/*
 * Checks the Home dashboard. Each test puts bills, vehicles, instalments or expenses into the
 * local db, or creates them on the server through engine at ip and port, then opens "Home" and
 * checks the Italian texts it shows. Some changes appear only after a reload, started either by
 * the "Aggiorna" button or by an emit on HomeAgentScheduler.onDataChanged, so those checks go
 * through Ui.waitUntil. Cards and search results are clicked and checked by a label that only the
 * target section shows, returning to "Home" before the next click.
 */
package com.solreza.homeagent.ui.screens

import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.service.HomeAgentScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest : ScreenTest() {

    @Test
    fun summaryShowsPendingBillsVehiclesAndInstalments() {
        db.insertOrUpdateBill(Bill(provider = "Gas", amount = 40.0, dueDate = "2027-01-01"))
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB1", insuranceDueDate = "2027-02-01"))
        db.insertOrUpdateRata(RataAder(cartellaId = "C1", numeroRata = 1, dataScadenza = "2027-03-01", importo = 60.0))
        open("Home")
        // The total is the bill's 40 plus the instalment's 60, giving € 100,00 with a decimal
        // comma; the vehicle carries no amount and only shows up in its own count.
        assertTrue(Ui.shows("Totale da pagare: € 100,00"))
        assertTrue(Ui.shows("1 da pagare • € 40,00"))
        assertTrue(Ui.shows("1 veicoli con scadenze"))
        assertTrue(Ui.shows("1 rate da saldare"))
    }

    @Test
    fun refreshPullsFromTheServerAndDataChangesReload() {
        open("Home")
        // The bill exists only on the server, so the dashboard shows it only after "Aggiorna"
        // pulls it.
        runBlocking { engine.createManualBill(ip, port, Bill(provider = "Acqua", amount = 25.0, dueDate = "2027-01-01")) }
        Ui.click("Aggiorna")
        Ui.waitUntil { Ui.shows("1 da pagare • € 25,00") }
        // This bill is written only locally; it appears once onDataChanged is emitted, bringing
        // the card to 2 bills and 25 + 5 = € 30,00.
        db.insertOrUpdateBill(Bill(provider = "Luce", amount = 5.0, dueDate = "2027-01-02"))
        HomeAgentScheduler.onDataChanged.tryEmit(Unit)
        Ui.waitUntil { Ui.shows("2 da pagare • € 30,00") }
    }

    @Test
    fun cardsOpenTheirSections() {
        open("Home")
        // Each pair is a card's text and a label that only its section shows; with no data, every
        // count on the cards reads 0.
        for ((card, shown) in listOf("0 da pagare • € 0,00" to "Piani ricorrenti", "0 veicoli con scadenze" to "Nuovo veicolo",
            "0 rate da saldare" to "Importa dal portale", "Entrate e uscite" to "Nuova voce", "Server, account e tema" to "Salva server")) {
            Ui.click(card)
            assertTrue(shown, Ui.shows(shown))
            Ui.click("Home")
        }
    }

    @Test
    fun searchFindsEveryKindAndGoesToItsSection() {
        db.insertOrUpdateBill(Bill(provider = "Sorgenia", amount = 70.0, dueDate = "2027-01-01"))
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Sorento", plate = "KIA1"))
        db.insertOrUpdateExpense(ExpenseItem(date = "2027-01-03", amount = 8.0, merchant = "Bar Sorriso"))
        open("Home")
        Ui.click("Cerca")
        // "x" matches nothing, so the seeded bill is hidden.
        Ui.type("Cerca in bollette, veicoli, AdER, spese", "x")
        assertTrue(Ui.hides("Sorgenia"))
        // The lowercase "sor" matches the bill's provider, the vehicle's name and the expense's
        // merchant, so matching ignores case and covers all three kinds.
        Ui.type("Cerca in bollette, veicoli, AdER, spese", "sor")
        assertTrue(Ui.shows("Sorgenia • € 70,00") && Ui.shows("Sorento") && Ui.shows("Bar Sorriso • € 8,00"))
        // A vehicle result leads to Vehicles, whose "Nuovo veicolo" button proves the navigation.
        Ui.click("Sorento")
        assertTrue(Ui.shows("Nuovo veicolo"))
        Ui.click("Home")
        Ui.click("Cerca")
        Ui.type("Cerca in bollette, veicoli, AdER, spese", "sorriso")
        Ui.click("Bar Sorriso • € 8,00")
        assertTrue(Ui.shows("Nuova voce"))
        // After jumping to a section, the search field is no longer shown.
        assertTrue(Ui.hides("Cerca in bollette, veicoli, AdER, spese"))
    }
}
