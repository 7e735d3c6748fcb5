/*
 * Checks AppDatabaseHelper on a fresh Robolectric database in each test: when the seed is copied,
 * kept or reset, how bills match and leave tombstones, deduplication, legacy cartella ids,
 * dashboard totals, vehicles, global search, and expenses with their categories. Rows are written
 * through the helper's own methods or, where its matching would merge them, through raw SQL, and
 * are then read back through its queries. The assertions therefore fix the observable rules and
 * not the table layout.
 */
package com.solreza.homeagent.data.local

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.solreza.homeagent.TestSupport
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabaseHelper

    @Before
    fun setUp() {
        // The helper's singleton outlives Robolectric's per-test application, so it must be
        // dropped and reopened here. Without that, getInstance would hand back a helper from an
        // earlier test.
        db = TestSupport.freshDatabase(context)
    }

    @Test
    fun seedIsCopiedKeptAndResetByItsRules() {
        // The seed's own bill and defaults are there after the first copy.
        assertEquals(listOf("Bolletta di esempio"), db.getAllBills().map { it.provider })
        // These are the seed's defaults. The later steps compare against "443" and the single seed
        // bill to tell a reset database from a kept one.
        assertEquals("443", db.getSetting("server_port"))
        assertEquals(9, db.getExpenseCategories().size)

        // Kept across calls while the bills table has rows.
        db.insertOrUpdateBill(Bill(provider = "Acqua", amount = 30.0, dueDate = "2026-03-01"))
        // Reopening the same file still gives 2 bills, the seed's and Acqua. A bills table that
        // has rows stops the seed from being copied again.
        assertEquals(2, TestSupport.freshDatabase(context).getAllBills().size)

        // An emptied bills table keeps the rest, in this run and the next.
        db = AppDatabaseHelper.getInstance(context)
        // db was fetched from getInstance on the line above because the freshDatabase call in the
        // last assertion closed the helper it held. Here the bills table is emptied.
        db.getAllBills().forEach { db.deleteBill(it.id) }
        db.setSetting("server_port", "9999")
        // Read through getInstance without a reset, the same live helper sees the new value at
        // once.
        assertEquals("9999", AppDatabaseHelper.getInstance(context).getSetting("server_port"))
        db = TestSupport.freshDatabase(context)
        // After a reset and reopen the value survives, so an empty bills table alone doesn't
        // trigger a reseed.
        assertEquals("9999", db.getSetting("server_port"))
        // The seed bill isn't copied back either.
        assertEquals(0, db.getAllBills().size)

        // A file with no tables is reset from the seed.
        TestSupport.resetDatabaseSingleton()
        // The singleton is dropped first, so truncating the file to zero bytes leaves a database
        // with no tables when it is next opened.
        context.getDatabasePath(AppDatabaseHelper.DATABASE_NAME).writeBytes(ByteArray(0))
        db = TestSupport.freshDatabase(context)
        assertEquals("443", db.getSetting("server_port"))
        assertEquals(1, db.getAllBills().size)

        // So does an older seed version.
        db.setSetting("server_port", "9999")
        // seed_version 1 counts as older than the current seed, so the next open resets the
        // database and 9999 becomes 443 again. commit() writes synchronously, so the value is
        // stored before freshDatabase reads it.
        context.getSharedPreferences("home_agent_prefs", Context.MODE_PRIVATE).edit().putInt("seed_version", 1).commit()
        assertEquals("443", TestSupport.freshDatabase(context).getSetting("server_port"))
    }

    @Test
    fun billsInsertUpdateMarkPaidAndDeleteWithTombstone() {
        // serverId 7 is set so that the tombstone made by the delete below can carry it.
        val id = db.insertOrUpdateBill(Bill(serverId = 7, provider = "Enel", amount = 80.0, dueDate = "2026-05-10"))
        // Same provider (other case and spaces), day and an amount within 0.05: the same row.
        assertEquals(id, db.insertOrUpdateBill(Bill(provider = " enel ", amount = 80.03, dueDate = "2026-05-10T09:00")))
        // By server id, with new values.
        assertEquals(id, db.insertOrUpdateBill(Bill(serverId = 7, provider = "Enel", amount = 95.0, dueDate = "2026-05-20")))
        // billExists matches the provider case-insensitively. 95.04 is 0.04 away from the stored
        // 95.0 and matches, while 95.10 is 0.10 away and doesn't.
        assertTrue(db.billExists("ENEL", "2026-05-20", 95.04))
        assertFalse(db.billExists("ENEL", "2026-05-20", 95.10))

        db.markBillAsPaid(id, "2026-05-12", "r.pdf")
        val paid = db.getAllBills().first { it.id == id }
        assertTrue(paid.isPaid)
        assertEquals("r.pdf", paid.receiptFilename)
        // A local change leaves the row unsynced.
        assertFalse(paid.synced)

        db.deleteBill(id)
        assertTrue(db.getAllBills().none { it.id == id })
        // The deleted row is no longer listed but survives as a pending deletion. It holds the
        // server id and the last values, 95.0 rather than the first 80.0.
        val tomb = db.getPendingDeletedBills().single()
        assertEquals(7L, tomb.serverId)
        assertEquals("Enel" to 95.0, tomb.provider to tomb.amount)
    }

    @Test
    fun dedupeKeepsOneRowPerGroupPreferringServerRows() {
        // Raw SQL is used because insertOrUpdateBill would merge these near-duplicates on insert.
        val w = db.writableDatabase
        // This row and the next agree on the trimmed, lowercased provider and on the day, and
        // their amounts differ by 0.004. Only the row with server_id 5 may remain.
        w.execSQL("INSERT INTO bills (server_id, provider, service_type, amount, due_date) VALUES (5, 'Acme', 'gas', 45.004, '2026-04-01')")
        w.execSQL("INSERT INTO bills (provider, service_type, amount, due_date) VALUES ('acme ', 'gas', 45.0, '2026-04-01T10:00')")
        // The two plans share a first due date and a name that differs only in case and spaces.
        // The assertion expects the second one's 600 to remain.
        w.execSQL("INSERT INTO recurring_payments (name, amount, first_due_date) VALUES ('Mutuo', 500, '2026-01-01')")
        w.execSQL("INSERT INTO recurring_payments (name, amount, first_due_date) VALUES (' mutuo', 600, '2026-01-01')")
        // The two rows share the same cartella and instalment number, and the second one's 12 is
        // expected to remain.
        w.execSQL("INSERT INTO ader_rate (cartella_id, numero_rata, data_scadenza, importo) VALUES ('C1', 1, '2026-01-31', 10)")
        w.execSQL("INSERT INTO ader_rate (cartella_id, numero_rata, data_scadenza, importo) VALUES ('C1', 1, '2026-01-31', 12)")

        db.deduplicateDatabase()

        val acme = db.getAllBills().filter { it.provider.trim().lowercase() == "acme" }
        assertEquals(listOf(5L), acme.map { it.serverId })
        assertEquals(listOf(600.0), db.getAllRecurringPayments().map { it.amount })
        assertEquals(listOf(12.0), db.getAllRate().map { it.importo })
    }

    @Test
    fun legacyCartellaIdsAreRenamedAndListedWhenTheNewIdExistsToo() {
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "Cartella_AR1", importoTotale = 10.0))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "Piano_AR1", importoTotale = 12.0))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "Cartella_AR2", importoTotale = 20.0))
        // The Cartella_ prefix becomes Piano_. AR1 already exists under both names, so both rows
        // stay and are listed. AR2 exists only in the legacy form and is renamed.
        assertEquals(listOf("Cartella_AR1", "Piano_AR1", "Piano_AR2"), db.getAllCartelle().map { it.cartellaId })
    }

    @Test
    fun dashboardSummaryCountsUnpaidBillsVehiclesAndInstalments() {
        db.insertOrUpdateBill(Bill(provider = "Gas", amount = 40.0, dueDate = "2026-06-01"))
        db.insertOrUpdateBill(Bill(provider = "Tari", amount = 60.0, dueDate = "2026-06-02"))
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB123CD", insuranceDueDate = "2026-09-01"))
        db.insertOrUpdateVehicle(Vehicle(id = "v2", name = "Bici", plate = "-"))
        db.insertOrUpdateRata(RataAder(cartellaId = "C1", numeroRata = 1, dataScadenza = "2026-07-31", importo = 25.0))
        db.insertOrUpdateRata(RataAder(cartellaId = "C1", numeroRata = 2, dataScadenza = "2026-08-31", importo = 25.0, stato = "saldata"))

        // Worked totals: two unpaid bills, 40 + 60 = 100. Only v1 has an insurance date, giving 1
        // vehicle deadline. Instalment 2 is "saldata", so only instalment 1 (25) counts. The total
        // is 100 + 25 = 125.
        val s = db.getDashboardSummary()
        assertEquals(2, s.pendingBillsCount)
        assertEquals(100.0, s.pendingBillsAmount, 0.001)
        assertEquals(1, s.upcomingVehicleDeadlines)
        assertEquals(1, s.upcomingTaxInstallments)
        assertEquals(125.0, s.totalPendingAmount, 0.001)
    }

    @Test
    fun vehicleSavedAgainKeepsItsPayments() {
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Lancia Ypsilon", plate = "LY001AA"))
        db.insertVehiclePayment(VehiclePayment(vehicleId = "v1", paymentType = "tagliando", amount = 180.0, paymentDate = "2026-02-01"))
        // Saving a vehicle with an existing id updates its row in place and leaves its payments
        // alone.
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Lancia Ypsilon Gold", plate = "LY001AA", synced = false))
        assertEquals(listOf("Lancia Ypsilon Gold"), db.getAllVehicles().map { it.name })
        assertEquals(listOf(180.0), db.getVehiclePayments("v1").map { it.amount })
    }

    @Test
    fun globalSearchFindsEveryKindAndIgnoresShortQueries() {
        // Each row carries "fast" in a different field: provider, vehicle name, payment
        // description, cartella id, the instalment's cartella id and merchant.
        db.insertOrUpdateBill(Bill(provider = "Fastweb", serviceType = "internet", amount = 29.9, dueDate = "2026-06-01"))
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Fiat Fastback", plate = "FA001ST"))
        db.insertVehiclePayment(VehiclePayment(vehicleId = "v1", paymentType = "bollo", amount = 200.0, paymentDate = "2026-02-01", description = "fast pay"))
        db.insertOrUpdateCartella(CartellaAder(cartellaId = "FAST-9", descrizione = "Multa", importoTotale = 50.0))
        db.insertOrUpdateRata(RataAder(cartellaId = "FAST-9", numeroRata = 1, dataScadenza = "2026-07-31", importo = 50.0))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-05", amount = 12.0, merchant = "Fast Food"))

        // The query is trimmed and matched case-insensitively, so " FAST " finds one row of each
        // of the six kinds.
        val r = db.globalSearch(" FAST ")
        assertEquals(6, r.totalResults)
        assertEquals(listOf(1, 1, 1, 1, 1, 1), listOf(r.bills, r.vehicles, r.vehiclePayments, r.cartelleAder, r.rateAder, r.expenses).map { it.size })
        // A single-character query returns nothing.
        assertEquals(0, db.globalSearch("f").totalResults)
    }

    @Test
    fun expensesFilterByTypeCategoryAndDatesWithPeriodReport() {
        // The seeded category is found by its icon, and its name is read back rather than written
        // out here.
        val food = db.getExpenseCategories().first { it.icon == "shopping_cart" }
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-10", type = "spesa", amount = 30.0, categoryId = food.id))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-20", type = "SPESA", amount = 20.0, categoryName = "Libri"))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-25", type = "ENTRATA", amount = 1000.0))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-02-02", type = "SPESA", amount = 5.0, categoryId = food.id))

        // type matches case-insensitively: 30, 20 and 5 count, the ENTRATA row doesn't.
        assertEquals(3, db.getExpenses(type = "spesa").size)
        // Filtering by category name or by id gives the same rows, newest first: February's 5.0
        // before January's 30.0.
        assertEquals(listOf(5.0, 30.0), db.getExpenses(categoryName = food.name).map { it.amount })
        assertEquals(listOf(5.0, 30.0), db.getExpenses(categoryId = food.id).map { it.amount })
        // The range keeps the three January rows, newest first, and leaves out February.
        assertEquals(listOf("2026-01-25", "2026-01-20", "2026-01-10"),
            db.getExpenses(startDate = "2026-01-01", endDate = "2026-01-31").map { it.date })

        // Worked report for January: expenses 30 + 20 = 50, income 1000, net 1000 − 50 = 950. The
        // count of 3 includes the income row. The breakdown covers expenses only, and Libri shows
        // up by name alone.
        val report = db.getExpensesReport("2026-01-01", "2026-01-31")
        assertEquals(50.0, report.totalExpense, 0.001)
        assertEquals(1000.0, report.totalIncome, 0.001)
        assertEquals(950.0, report.netFlow, 0.001)
        assertEquals(3, report.expensesCount)
        assertEquals(mapOf(food.name to 30.0, "Libri" to 20.0), report.categoryBreakdown)
    }

    @Test
    fun categoriesWithCountsAndDeleteKeepsExpenses() {
        // The same name updates the row, so the second call returns the first id.
        val id = db.insertOrUpdateExpenseCategory(ExpenseCategory(name = "Palestra", icon = "fitness_center", color = "#000000"))
        // The same name updates the row.
        assertEquals(id, db.insertOrUpdateExpenseCategory(ExpenseCategory(name = "Palestra", color = "#FF0000")))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-10", amount = 40.0, categoryId = id))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-11", amount = 40.0, categoryId = id))
        // This expense has no category, and it counts under "Altro".
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-12", amount = 3.0))

        assertEquals(mapOf("Palestra" to 2, "Altro" to 1), db.getExpenseCountPerCategory())
        // Deleting the category moves its two expenses to Altro, which brings it to 3.
        assertTrue(db.deleteExpenseCategory(id))
        assertEquals(mapOf("Altro" to 3), db.getExpenseCountPerCategory())
        // The id is gone, so a second delete reports false.
        assertFalse(db.deleteExpenseCategory(id))
    }
}
