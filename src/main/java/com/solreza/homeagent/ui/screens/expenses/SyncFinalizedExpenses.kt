/*
 * Saves a list of finalized expenses from the batch screen in one server request and stores what
 * the server returns in the local database. On failure it instead stores every input item locally
 * as unsynced. Both paths end by reloading the screen state through loadData and emptying the
 * batch list.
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
import com.solreza.homeagent.data.sync.createBatchExpenses

suspend fun syncFinalizedExpenses(
    dbHelper: AppDatabaseHelper,
    syncEngine: SyncEngine,
    finalizedList: List<ExpenseItem>,
    context: Context,
    timeFilter: MutableState<String>,
    typeFilter: MutableState<String>,
    categories: MutableState<List<ExpenseCategory>>,
    categoryNameCounts: MutableState<Map<String, Int>>,
    selectedCategoryName: MutableState<String?>,
    searchQuery: MutableState<String>,
    expenses: MutableState<List<ExpenseItem>>,
    report: MutableState<ExpensesReport?>,
    batchExpensesList: MutableState<List<ExpenseItem>>
) {
    val savedIp = dbHelper.getSetting("server_ip", "server.example")
    val savedPort = dbHelper.getSetting("server_port", "443")

    // createBatchExpenses is an extension on SyncEngine and takes the list before host and port,
    // unlike the other SyncEngine calls in these files.
    val result = syncEngine.createBatchExpenses(finalizedList, savedIp, savedPort)
    result.onSuccess { insertedExpenses ->
        for (ie in insertedExpenses) {
            dbHelper.insertOrUpdateExpense(ie)
        }
        // The count shown is the size of the list the server returned, not the size of
        // finalizedList.
        Toast.makeText(context, "${insertedExpenses.size} spese salvate con successo!", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { error ->
        // Offline fallback for batch: insert them one-by-one locally, marked as not yet synced
        for (exp in finalizedList) {
            val copyForDb = exp.copy(synced = false)
            dbHelper.insertOrUpdateExpense(copyForDb)
        }
        Toast.makeText(
            context,
            "Salvate offline (${error.message}): sincronizzazione appena possibile.",
            Toast.LENGTH_LONG
        ).show()
    }

    // Runs after either branch, so the batch list is emptied even when the items were only saved
    // offline.
    loadData(dbHelper, timeFilter, typeFilter, categories, categoryNameCounts, selectedCategoryName, searchQuery, expenses, report)
    batchExpensesList.value = emptyList()
}
