/*
 * Sends a new expense category to the server through the sync engine, then hands every screen
 * state holder it received to refreshFromServer.
 */
package com.solreza.homeagent.ui.screens.expenses

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.ExpensesReport
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

suspend fun createCategoryAndRefresh(
    dbHelper: AppDatabaseHelper,
    syncEngine: SyncEngine,
    name: String,
    color: String,
    icon: String,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    timeFilter: MutableState<String>,
    typeFilter: MutableState<String>,
    categories: MutableState<List<ExpenseCategory>>,
    categoryNameCounts: MutableState<Map<String, Int>>,
    selectedCategoryName: MutableState<String?>,
    searchQuery: MutableState<String>,
    expenses: MutableState<List<ExpenseItem>>,
    report: MutableState<ExpensesReport?>
) {
    // Host and port are read from stored settings on each call, so a changed server setting
    // applies to the next category creation.
    val savedIp = dbHelper.getSetting("server_ip", "server.example")
    val savedPort = dbHelper.getSetting("server_port", "443")

    syncEngine.createCategory(savedIp, savedPort, name, color, icon)
    // Runs once createCategory has returned, reusing the scope and refresh flag passed in by the
    // caller.
    refreshFromServer(
        scope, isRefreshing, dbHelper, syncEngine, timeFilter, typeFilter,
        categories, categoryNameCounts, selectedCategoryName, searchQuery, expenses, report
    )
}
