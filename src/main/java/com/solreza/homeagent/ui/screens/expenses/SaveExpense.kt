/*
 * Saves one expense from the edit form by sending it to the server as an update or a create. It
 * keeps a copy of the receipt in app storage. It then writes the expense to the local database,
 * either as the server returned it or, when the call fails, as an unsynced local copy. Afterwards
 * it reloads the screen state through loadData and clears the modal, editing and pending-receipt
 * state, so the form closes whether the server call succeeded or not.
 */
package com.solreza.homeagent.ui.screens.expenses

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.ExpensesReport
import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

suspend fun saveExpense(
    dbHelper: AppDatabaseHelper,
    updatedExpense: ExpenseItem,
    syncEngine: SyncEngine,
    fileToUpload: File?,
    context: Context,
    pendingReceiptFile: MutableState<File?>,
    timeFilter: MutableState<String>,
    typeFilter: MutableState<String>,
    categories: MutableState<List<ExpenseCategory>>,
    categoryNameCounts: MutableState<Map<String, Int>>,
    selectedCategoryName: MutableState<String?>,
    searchQuery: MutableState<String>,
    expenses: MutableState<List<ExpenseItem>>,
    report: MutableState<ExpensesReport?>,
    showExpenseModal: MutableState<Boolean>,
    editingExpense: MutableState<ExpenseItem?>
) {
    val savedIp = dbHelper.getSetting("server_ip", "server.example")
    val savedPort = dbHelper.getSetting("server_port", "443")

    // A positive id marks an expense already stored locally: id 7 goes to updateExpense, while id
    // 0 goes to createExpense.
    val isUpdate = updatedExpense.id > 0
    val result = if (isUpdate) {
        syncEngine.updateExpense(savedIp, savedPort, updatedExpense, fileToUpload)
    } else {
        syncEngine.createExpense(savedIp, savedPort, updatedExpense, fileToUpload)
    }

    // A receipt passed for this save takes precedence over one left pending. The file name prefers
    // the server's answer, so on failure it falls back to the name already on the expense.
    val targetFile = fileToUpload ?: pendingReceiptFile.value
    val attachmentFilename = result.getOrNull()?.attachmentFilename ?: updatedExpense.attachmentFilename

    // Keep a local copy of the receipt under the attachment's file name
    if (targetFile != null && targetFile.exists() && !attachmentFilename.isNullOrBlank()) {
        try {
            val receiptsDir = File(context.filesDir, "receipts")
            receiptsDir.mkdirs()
            val destFile = File(receiptsDir, attachmentFilename)
            val receiptsPath = receiptsDir.canonicalPath + File.separator
            // The copy is skipped when the name resolves outside receipts, as "../x" resolving to
            // filesDir/x would. It is also skipped when source and destination are the same file.
            if (destFile.canonicalPath.startsWith(receiptsPath) && targetFile.absolutePath != destFile.absolutePath) {
                targetFile.copyTo(destFile, overwrite = true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    result.onSuccess { backendExpense ->
        val dbId = if (isUpdate) updatedExpense.id else backendExpense.id
        val copyForDb = backendExpense.copy(
            id = dbId,
            serverId = backendExpense.serverId ?: updatedExpense.serverId
        )
        dbHelper.insertOrUpdateExpense(copyForDb)
        Toast.makeText(context, if (isUpdate) "Voce aggiornata con successo!" else "Voce registrata con successo!", Toast.LENGTH_SHORT).show()
    }

    result.onFailure { error ->
        // Offline fallback: save locally, marked as not yet synced
        val copyForDb = updatedExpense.copy(synced = false)
        dbHelper.insertOrUpdateExpense(copyForDb)
        Toast.makeText(context, "Salvata in locale (sarà sincronizzata online appena possibile): ${error.message}", Toast.LENGTH_LONG).show()
    }

    loadData(dbHelper, timeFilter, typeFilter, categories, categoryNameCounts, selectedCategoryName, searchQuery, expenses, report)
    showExpenseModal.value = false
    editingExpense.value = null
    pendingReceiptFile.value = null
}
