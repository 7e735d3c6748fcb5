/*
 * Sends a manually entered bill to the server and stores it locally under localId, with the
 * returned server id and marked synced on success, or marked unsynced on failure.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun saveManualBill(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    newBill: Bill,
    dbHelper: AppDatabaseHelper,
    localId: Long,
    allBills: MutableState<List<Bill>>,
) {
    val res = syncEngine.createManualBill(serverIp, serverPort, newBill)
    if (res.isSuccess) {
        val serverId = res.getOrThrow()
        dbHelper.insertOrUpdateBill(
            newBill.copy(id = localId, serverId = serverId, synced = true)
        )
        // Duplicates are removed before the reload, so the list state is built from the
        // deduplicated table.
        dbHelper.deduplicateDatabase()
        reloadBills(dbHelper, allBills)
    }
    if (res.isFailure) {
        dbHelper.insertOrUpdateBill(newBill.copy(id = localId, synced = false))
    }
}
