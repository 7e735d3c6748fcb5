/*
 * Creates the plan on the server and, on success, saves the returned server id locally, runs a
 * full sync and reloads the shown plans; on failure, the plan is stored as not synced.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun createRecurringPlanSync(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    newPlan: RecurringPayment,
    dbHelper: AppDatabaseHelper,
    localId: Long,
    plans: MutableState<List<RecurringPayment>>
) {
    val r = syncEngine.createRecurringPayment(serverIp, serverPort, newPlan)
    if (r.isSuccess) {
        val sid = r.getOrThrow()
        // A server id of zero or less leaves the local row as it is, but the sync and reload below
        // still run.
        if (sid > 0) {
            dbHelper.insertOrUpdateRecurringPayment(newPlan.copy(id = localId, serverId = sid, synced = true))
        }
        syncEngine.syncAll(serverIp, serverPort)
        reloadRecurringPlans(dbHelper, plans)
    }
    // On failure the plan stays stored locally, marked as not synced
    if (r.exceptionOrNull() != null) {
        dbHelper.insertOrUpdateRecurringPayment(newPlan.copy(id = localId, synced = false))
    }
}
