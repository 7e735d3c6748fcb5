/*
 * Creates a recurring payment plan on the server and mirrors it locally under localId, as synced
 * on success or unsynced on failure; success also triggers a full sync and a bill list reload.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun saveRecurringPlan(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    newPlan: RecurringPayment,
    dbHelper: AppDatabaseHelper,
    localId: Long,
    allBills: MutableState<List<Bill>>,
) {
    val res = syncEngine.createRecurringPayment(serverIp, serverPort, newPlan)
    if (res.isSuccess) {
        val serverId = res.getOrThrow()
        // Only a positive server id is written as a synced plan; otherwise the following syncAll
        // still runs.
        if (serverId > 0) {
            dbHelper.insertOrUpdateRecurringPayment(
                newPlan.copy(id = localId, serverId = serverId, synced = true)
            )
        }
        // Unlike in refreshBills, exceptions from syncAll are not caught here, so they reach the
        // caller and the reload is skipped.
        syncEngine.syncAll(serverIp, serverPort)
        reloadBills(dbHelper, allBills)
    }
    if (res.isFailure) {
        dbHelper.insertOrUpdateRecurringPayment(newPlan.copy(id = localId, synced = false))
    }
}
