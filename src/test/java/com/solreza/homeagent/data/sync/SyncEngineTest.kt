package com.solreza.homeagent.data.sync

import com.solreza.homeagent.BackendStandIn
import com.solreza.homeagent.TestSupport
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var db: AppDatabaseHelper
    private lateinit var engine: SyncEngine
    private val ip = "127.0.0.1"
    /**
     * The getter reads the port each time because backend is lateinit and is a new instance in
     * every test.
     */
    private val port get() = backend.port.toString()

    @Before
    fun setUp() {
        backend = BackendStandIn()
        db = TestSupport.freshDatabase(context)
        backend.pointAt(db)
        engine = SyncEngine(context)
    }

    @After
    fun tearDown() = backend.close()

    private fun rows(key: String) = backend.state()[key]!!.jsonArray.map { it.jsonObject }
    /**
     * Returns null for a missing key. Numbers come back as their text, so assertions compare
     * strings such as "15.0" or "42000".
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * The files are written to filesDir and passed to the engine as attachments.
     */
    private fun file(name: String, text: String) = File(context.filesDir, name).apply { writeText(text) }

    @Test
    fun syncAllFillsTheDatabaseAndDropsWhatTheServerDeleted() = runBlocking {
        // billId is the server's id, and the deleteBill below needs it together with the provider,
        // date and amount.
        val billId = engine.createManualBill(ip, port, Bill(provider = "Enel", amount = 80.0, dueDate = "2026-05-10")).getOrThrow()
        engine.createManualBill(ip, port, Bill(provider = "Acqua", amount = 20.0, dueDate = "2026-05-12")).getOrThrow()
        engine.createRecurringPayment(ip, port, RecurringPayment(name = "Mutuo", amount = 500.0, firstDueDate = "2026-01-01")).getOrThrow()
        engine.saveVehicle(ip, port, Vehicle(id = "v1", name = "Panda", plate = "AB123CD")).getOrThrow()
        engine.updateVehiclePayment(ip, port, VehiclePayment(id = 41, vehicleId = "v1", paymentType = "bollo", amount = 180.0, paymentDate = "2026-02-01"))
        val palestra = engine.createCategory(ip, port, "Palestra", "#000000", "fitness_center").getOrThrow()
        // The expense points at the category through the server id just returned.
        engine.createExpense(ip, port, ExpenseItem(date = "2026-01-10", amount = 9.5, merchant = "Bar", categoryId = palestra.serverId), file("scontrino.txt", "x")).getOrThrow()

        val summary = engine.syncAll(ip, port).getOrThrow()
        // Two bills come back from the server: Enel and Acqua.
        assertEquals(2, summary.billsCount)
        assertTrue(db.getAllBills().map { it.provider }.containsAll(listOf("Enel", "Acqua")))
        assertEquals(listOf("Mutuo"), db.getAllRecurringPayments().map { it.name })
        assertEquals(listOf(180.0), db.getVehiclePayments("v1").map { it.amount })
        assertTrue(db.getExpenseCategories().any { it.name == "Palestra" && it.serverId != null })
        // The server's category id is stored as the local category that has it.
        assertEquals("scontrino.txt" to "Palestra", db.getExpenses().single().let { it.attachmentFilename to it.categoryName })
        // The sync stores the same timestamp it returns in its summary.
        assertEquals(summary.timestamp, db.getSetting("last_sync_time"))

        // Deleted on the server: gone locally at the next sync.
        engine.deleteBill(ip, port, billId, "Enel", "2026-05-10", 80.0).getOrThrow()
        // The receipt is removed locally so that the next sync has to fetch it again.
        File(context.filesDir, "receipts/scontrino.txt").delete()
        engine.syncAll(ip, port).getOrThrow()
        assertFalse(db.getAllBills().any { it.provider == "Enel" })
        // The expense's receipt, missing locally, was fetched back.
        assertEquals("x", File(context.filesDir, "receipts/scontrino.txt").readText())
    }

    @Test
    fun recurringPlansCreateEditToggleDelete() = runBlocking {
        // The returned id is the server's, and it becomes the serverId for the calls below.
        val id = engine.createRecurringPayment(ip, port, RecurringPayment(name = "Affitto", amount = 700.0, firstDueDate = "2026-01-05")).getOrThrow()
        assertTrue(engine.editRecurringPayment(ip, port, RecurringPayment(serverId = id, name = "Affitto", amount = 750.0)).getOrThrow())
        assertTrue(engine.toggleRecurringPayment(ip, port, id).getOrThrow())
        val plan = rows("recurring").single()
        // The amount is read as text and parsed, so a delta of 0.0 demands exactly 750.
        assertEquals(750.0, plan["amount"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // One toggle turns the plan off, stored as "0".
        assertEquals("0", plan.str("is_active"))
        assertTrue(engine.deleteRecurringPayment(ip, port, id).getOrThrow())
        assertTrue(rows("recurring").isEmpty())
        // An unknown plan is refused, not a failure.
        assertFalse(engine.toggleRecurringPayment(ip, port, id).getOrThrow())
    }

    @Test
    fun expensesCreateUpdateWithReceiptBatchAndCategories() = runBlocking {
        val created = engine.createExpense(ip, port, ExpenseItem(date = "2026-03-01", amount = 12.0, merchant = "Coop"), file("a.jpg", "A")).getOrThrow()
        val updated = engine.updateExpense(ip, port, created.copy(amount = 15.0, details = "spesa"), file("b.jpg", "B")).getOrThrow()
        // Updating keeps the server id and replaces the attachment name.
        assertEquals(created.serverId, updated.serverId)
        assertEquals("b.jpg", updated.attachmentFilename)
        val stored = rows("expenses").single()
        assertEquals("15.0", stored.str("total_amount"))
        assertTrue(backend.files().containsAll(listOf("a.jpg", "b.jpg")))

        val batch = engine.createBatchExpenses(listOf(ExpenseItem(date = "2026-03-02", amount = 1.0), ExpenseItem(date = "2026-03-03", amount = 2.0)), ip, port).getOrThrow()
        assertEquals(2, batch.map { it.serverId }.distinct().size)
        // The batch makes two rows with distinct ids, so the server now holds 3 expenses.
        assertEquals(3, rows("expenses").size)

        val category = engine.createCategory(ip, port, "Animali", "#00FF00", "pets").getOrThrow()
        assertEquals("Animali", category.name)
        assertTrue(DeleteCategoryRequest(category.serverId!!, engine)("http://$ip:$port").getOrThrow())
        assertTrue(rows("categories").isEmpty())
    }

    @Test
    fun vehiclesSaveOdometerPaymentsReceiptAndDelete() = runBlocking {
        assertTrue(engine.saveVehicle(ip, port, Vehicle(id = "v9", name = "Golf", plate = "GG999GG")).getOrThrow())
        assertTrue(engine.updateOdometer(ip, port, "v9", 42000).getOrThrow())
        engine.updateVehiclePayment(ip, port, VehiclePayment(id = 7, vehicleId = "v9", paymentType = "tagliando", amount = 250.0, paymentDate = "2026-04-01")).getOrThrow()
        // The receipt is attached to the payment by the id 7 given in the call above.
        engine.uploadVehicleReceipt(ip, port, 7, file("tagliando.pdf", "PDF")).getOrThrow()
        val vehicle = rows("vehicles").single()
        // The odometer is stored as current_odometer_km and read back as text.
        assertEquals("42000", vehicle.str("current_odometer_km"))
        assertEquals("tagliando.pdf", vehicle["payments"]!!.jsonArray.single().jsonObject.str("receipt_pdf_filename"))

        assertTrue(engine.deleteVehiclePayment(ip, port, 7).getOrThrow())
        // Deleting the payment empties the vehicle's payments but keeps the vehicle itself.
        assertTrue(rows("vehicles").single()["payments"]!!.jsonArray.isEmpty())
        assertTrue(engine.deleteVehicle(ip, port, "v9").getOrThrow())
        assertTrue(rows("vehicles").isEmpty())
    }

    @Test
    fun aderUploadsReachTheServerAndComeBackWithSync() = runBlocking {
        // The amount is written with a comma decimal ("312,40"), and after sync it appears as
        // 312.40.
        engine.uploadBillPdf(ip, port, file("PROSPETTO-1.pdf", "Totale EUR 312,40 scadenza 31/08/2026")).getOrThrow()
        engine.uploadCartellaReceipt(ip, port, "PROSPETTO-1", file("saldo.pdf", "s"), "2026-06-02").getOrThrow()
        // Receipts for an instalment and a cartella the server does not hold: files kept, no rows made.
        engine.uploadAderReceipt(ip, port, "PIANO-7", 2, file("rata2.pdf", "r"), "2026-06-01").getOrThrow()
        engine.uploadCartellaReceipt(ip, port, "ALTRA", file("altra.pdf", "a"), "2026-06-02").getOrThrow()
        assertTrue(rows("piani").isEmpty())
        // The cartella's doc_id is the file name without ".pdf", the same id the receipt upload
        // above used.
        assertEquals(listOf("PROSPETTO-1"), rows("cartelle").map { it.str("doc_id") })
        assertTrue(backend.files().containsAll(listOf("rata2.pdf", "altra.pdf")))

        // The sync brings the cartella back, marked SALDATA with its receipt, and it creates no
        // instalments.
        engine.syncAll(ip, port).getOrThrow()
        val cartella = db.getAllCartelle().single()
        assertEquals(312.40, cartella.importoTotale, 0.001)
        assertEquals("SALDATA" to "saldo.pdf", cartella.stato to cartella.ricevutaFilename)
        assertTrue(db.getAllRate().isEmpty())
    }

    @Test
    fun adminSettingsStatusAndAccount() = runBlocking {
        // Turning gmail off must show up later in the system status.
        assertTrue(engine.updateAdminSetting(ip, port, "gmail_enabled", false).getOrThrow())
        // Logging in returns a non-blank token and also stores the email locally.
        val token = engine.loginWithGoogleToken(ip, port, "ada@example.com", "Ada", "refresh-1", "access-1", "cid", "secret").getOrThrow()
        assertTrue(token.isNotBlank())
        assertEquals("ada@example.com", db.getUserEmail())
        engine.saveMoneyLoverCredentials(ip, port, "ada@example.com", "pw", "Conto").getOrThrow()
        // Saving the MoneyLover credentials turns the local moneylover_enabled setting on.
        assertEquals("true", db.getSetting("moneylover_enabled"))
        engine.registerFcmDevice(ip, port, "fcm-token-1").getOrThrow()
        assertTrue(engine.triggerTestNotification(ip, port).getOrThrow())

        val status = getSystemStatusRequest("http://$ip:$port", engine).getOrThrow()
        assertFalse(status.settings.gmailEnabled)
        assertEquals("ada@example.com", status.google.email)
        assertEquals("Conto", status.moneylover.wallet)
        assertEquals("fcm-token-1", rows("devices").single().str("fcm_token"))
        assertEquals(1, rows("notifications").size)
        assertTrue(engine.testDrive(ip, port).getOrThrow().contains("homeagent_drive_test_"))
        // Only success is checked for the rescan.
        assertTrue(engine.rescanHistoricalEmails(ip, port, 30).isSuccess)

        engine.logoutUser(ip, port).getOrThrow()
        assertTrue(rows("sessions").isEmpty())
        // Logging out clears both the server's sessions and the local login.
        assertFalse(db.isLoggedIn())
    }

    @Test
    fun changesMadeWhileTheServerIsDownReachItAtTheNextSync() = runBlocking {
        engine.saveVehicle(ip, port, Vehicle(id = "v1", name = "Panda", plate = "AB1")).getOrThrow()
        engine.updateVehiclePayment(ip, port, VehiclePayment(id = 5, vehicleId = "v1", paymentType = "bollo", amount = 180.0, paymentDate = "2026-02-01")).getOrThrow()
        engine.uploadBillPdf(ip, port, file("PROSPETTO-2.pdf", "Totale EUR 90,00")).getOrThrow()
        engine.syncAll(ip, port).getOrThrow()
        // Binding port 0 takes a free port and releases it at once. Nothing listens there, so the
        // calls below fail as they would against an unreachable server.
        val downPort = ServerSocket(0).use { it.localPort }.toString()
        assertFalse(engine.testConnection(ip, downPort))
        assertTrue(runCatching { engine.createManualBill(ip, downPort, Bill(provider = "Gas", amount = 50.0, dueDate = "2026-07-01")).getOrThrow() }.isFailure)

        // Stored offline, as the screens do when the server can't be reached.
        db.insertOrUpdateBill(Bill(provider = "Gas", amount = 50.0, dueDate = "2026-07-01", synced = false))
        db.insertOrUpdateRecurringPayment(RecurringPayment(name = "Palestra", amount = 30.0, firstDueDate = "2026-01-01", synced = false))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-07-02", amount = 4.0, merchant = "Edicola", synced = false))
        // Only the amount changes, 180 to 200, and the sync must push the new value.
        db.updateVehiclePayment(db.getVehiclePayments("v1").single().copy(amount = 200.0))
        db.insertOrUpdateRata(RataAder(cartellaId = "Piano_9", numeroRata = 1, dataScadenza = "2026-07-31", importo = 60.0))
        // The receipt files are created in receipts/ before the rows that name them are marked
        // paid. rata1.pdf is expected to reach the backend from there.
        for (name in listOf("rata1.pdf", "saldo2.pdf")) File(context.filesDir, "receipts/$name").apply { parentFile!!.mkdirs(); writeText(name) }
        db.markRataAsPaid(db.getAllRate().single().id, "2026-07-04", "rata1.pdf")
        db.markCartellaAsPaid("PROSPETTO-2", "2026-07-04", "saldo2.pdf")
        val seedBill = db.getAllBills().first { it.provider == "Bolletta di esempio" }
        // This bill never reached the server, so deleting it leaves a local tombstone.
        db.deleteBill(seedBill.id)

        assertTrue(engine.testConnection(ip, port))
        engine.syncAll(ip, port).getOrThrow()
        // Only Gas appears on the server. The deleted seed bill never reaches it, and the pushed
        // offline bill does.
        assertEquals(listOf("Gas"), rows("bills").map { it.str("provider") })
        assertEquals(listOf("Palestra"), rows("recurring").map { it.str("name") })
        assertEquals(listOf("Edicola"), rows("expenses").map { it.str("business_name") })
        // The sync clears the tombstone.
        assertTrue(db.getPendingDeletedBills().isEmpty())
        // Every local bill now has a server id and counts as synced.
        assertTrue(db.getAllBills().all { it.synced && it.serverId != null })
        assertEquals("200.0", rows("vehicles").single()["payments"]!!.jsonArray.single().jsonObject.str("amount"))
        // The cartella's receipt name reaches the server row.
        assertEquals("saldo2.pdf", rows("cartelle").single().str("ricevuta_filename"))
        assertTrue(backend.files().contains("rata1.pdf"))
        assertTrue(db.getVehiclePayments("v1").single().synced && db.getAllCartelle().single().synced)
        // The instalment made offline is now synced and keeps its 60.0.
        assertEquals(true to 60.0, db.getAllRate().single().let { it.synced to it.importo })
    }
}
