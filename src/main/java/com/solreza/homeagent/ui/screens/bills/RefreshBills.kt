/*
 * Pulls everything from the server, then rebuilds the bill list from the local database and ends
 * the refreshing state.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun refreshBills(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    dbHelper: AppDatabaseHelper,
    allBills: MutableState<List<Bill>>,
    isRefreshing: MutableState<Boolean>,
) {
    // Sync errors are swallowed, so the list is still reloaded from whatever the database holds.
    try { syncEngine.syncAll(serverIp, serverPort) } catch (e: Exception) {}
    reloadBills(dbHelper, allBills)
    setRefreshing(isRefreshing, false)
}
