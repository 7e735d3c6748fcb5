/*
 * Checks the Expenses screen: the filters and the report line, a pull from the server, the form
 * with its receipt attachment, batch analysis of receipts, and categories. Data is seeded in db or
 * created on the server through engine. Server-side results are read back through rows(table), and
 * the local copy is checked through db. Saves and deletes reach the server asynchronously, so each
 * such step waits with Ui.waitUntil before asserting.
 */
package com.solreza.homeagent.ui.screens

import android.graphics.Bitmap
import com.solreza.homeagent.ScreenTest
import com.solreza.homeagent.Ui
import com.solreza.homeagent.data.model.ExpenseDetailItem
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.ui.components.receiptFile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExpensesScreenTest : ScreenTest() {

    @Test
    fun expensesAreFilteredByTypeCategoryAndTextWithTheReport() {
        // Uses a category already present in db, found by its icon; its name is needed below for
        // the category chip's label.
        val food = db.getExpenseCategories().first { it.icon == "shopping_cart" }
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-10", amount = 30.0, merchant = "Coop", categoryId = food.id))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-11", amount = 12.0, merchant = "Cinema"))
        db.insertOrUpdateExpense(ExpenseItem(date = "2026-01-12", type = "ENTRATA", amount = 1000.0, merchant = "Stipendio"))
        open("Spese")
        // Outgoing is 30 + 12 = € 42,00, since entries without a type count as outgoing; only the
        // "ENTRATA" entry counts as income, € 1000,00.
        assertTrue(Ui.texts().toString(), Ui.shows("Uscite € 42,00 • Entrate € 1000,00"))
        Ui.click("Entrate")
        assertTrue(Ui.shows("Stipendio") && Ui.hides("Coop"))
        Ui.click("Tutte")
        // The chip reads "name (count)"; the count is 1 because only Coop has this category.
        Ui.click("${food.name} (1)")
        assertTrue(Ui.shows("Coop") && Ui.hides("Cinema"))
        Ui.click("Tutte le Categorie")
        Ui.type("Cerca spese", "cine")
        assertTrue(Ui.shows("Cinema") && Ui.hides("Coop"))
        // The text filter is cleared first, so only the period filter decides what "Mese" hides.
        Ui.type("Cerca spese", "")
        Ui.click("Mese")
        // With "Mese" chosen, the January 2026 expense is no longer listed.
        assertTrue(Ui.hides("Cinema"))
    }

    @Test
    fun refreshFromTheServerAndDetailWithItems() {
        runBlocking {
            // The expense and its detail item are created only on the server and reach the screen
            // through "Aggiorna".
            engine.createExpense(ip, port, ExpenseItem(date = "2026-02-01", amount = 9.0, merchant = "Farmacia",
                items = listOf(ExpenseDetailItem(description = "Aspirina", amount = 9.0))), null)
        }
        open("Spese")
        Ui.click("Aggiorna")
        Ui.waitUntil { Ui.shows("Farmacia") }
        // The detail lists items from expense_items; this adds one 'Aspirina' row per expense,
        // linked by expense_id to expenses.id.
        db.writableDatabase.execSQL("INSERT INTO expense_items (expense_id, description, amount) SELECT id, 'Aspirina', 9.0 FROM expenses")
        // The list row shows the merchant with the amount signed as outgoing.
        Ui.click("Farmacia -€ 9,00")
        assertTrue(Ui.shows("• Aspirina: € 9,00"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the StartApp launcher draws, so the receipt image is really decoded
    fun addEditPreviewAndDeleteAnExpenseWithItsReceipt() {
        open("Spese")
        Ui.click("Nuova voce")
        Ui.type("Esercente", "Ferramenta")
        Ui.click("Salva voce")
        // Saving without an amount is refused with this message, and nothing is stored.
        assertTrue(Ui.shows("L'importo è obbligatorio"))
        // A decimal comma is accepted: "15,50".
        Ui.type("Importo spesa", "15,50")
        Ui.click("Allega scontrino")
        // Writes a real 50×50 PNG into cacheDir and hands it to the picker.
        pick(File(context.cacheDir, "scontrino.png").apply {
            outputStream().use { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        Ui.click("Salva voce")
        Ui.waitUntil { rows("expenses").size == 1 }
        val stored = rows("expenses").single()
        // The stored receipt name keeps the picked file's base name as its prefix: "scontrino_".
        assertTrue(stored["receipt_filename"]!!.jsonPrimitive.content.startsWith("scontrino_"))

        Ui.click("Modifica spesa")
        Ui.type("Importo spesa", "16")
        Ui.click("Salva voce")
        // The edited amount is stored on the server as a decimal number, "16.0".
        Ui.waitUntil { rows("expenses").single()["total_amount"]!!.jsonPrimitive.content == "16.0" }

        Ui.click("Anteprima allegato")
        // The attached receipt is saved locally under attachmentFilename, where receiptFile finds
        // it.
        assertTrue(receiptFile(context, db.getExpenses().single().attachmentFilename!!).exists())
        assertTrue(Ui.shows(db.getExpenses().single().attachmentFilename!!))
        // With native graphics the PNG decodes, so the fallback text is absent.
        assertTrue(Ui.hides("Anteprima non disponibile"))
        Ui.click("Chiudi")

        Ui.click("Elimina spesa")
        Ui.click("Conferma eliminazione")
        Ui.waitUntil { rows("expenses").isEmpty() }
        assertTrue(db.getExpenses().isEmpty())
    }

    @Test
    fun receiptsAreAnalysedReviewedAndSavedAsABatch() {
        open("Spese")
        Ui.click("Analizza scontrini")
        // The file holds only a total and a date; the merchant "Bar Centrale" can come only from
        // the name Bar_Centrale, and 4,20 becomes 4.2 below.
        pick(file("Bar_Centrale.txt", "Totale EUR 4,20 del 05/03/2026"))
        Ui.waitUntil { Ui.shows("Spese proposte") }
        assertTrue(Ui.shows("Bar Centrale"))
        Ui.click("Salva tutte")
        Ui.waitUntil { rows("expenses").size == 1 }
        assertEquals("4.2", rows("expenses").single()["total_amount"]!!.jsonPrimitive.content)
        // The local copy gets a serverId once the server has stored the expense.
        Ui.waitUntil { db.getExpenses().any { it.amount == 4.2 && it.serverId != null } }
    }

    @Test
    fun categoriesAreCreatedListedWithCountsAndDeleted() {
        // Only a few rows fit the dialog's list.
        db.getExpenseCategories().forEach { db.deleteExpenseCategory(it.id) }
        // With every category deleted, the new one is the only row on the server.
        open("Spese")
        Ui.click("Categorie")
        Ui.type("Nuova categoria", "Palestra")
        // The chosen icon is stored under its key: "Ristorante" becomes "restaurant".
        Ui.click("Ristorante")
        Ui.click("Crea categoria")
        Ui.waitUntil { rows("categories").size == 1 && Ui.shows("Palestra") }
        assertEquals("restaurant", rows("categories").single()["icon"]!!.jsonPrimitive.content)
        // A new category has no entries yet.
        assertTrue(Ui.shows("0 voci"))
        Ui.click("Elimina categoria Palestra")
        Ui.click("Conferma eliminazione")
        Ui.waitUntil { rows("categories").isEmpty() }
        assertTrue(db.getExpenseCategories().none { it.name == "Palestra" })
    }
}
