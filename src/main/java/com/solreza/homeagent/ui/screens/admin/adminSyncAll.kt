/*
 * Runs an on-demand full sync and reports it: on success the sync timestamp goes to screen state
 * and local settings, a count summary is shown and the admin status is reloaded; on failure only
 * an error message is set. Both paths clear isSyncingAll.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/** Sync forzato on-demand di tutte le entità. */
internal suspend fun adminSyncAll(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    dbHelper: AppDatabaseHelper,
    lastSync: MutableState<String>,
    syncAllMsg: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>,
    isSyncingAll: MutableState<Boolean>,
) {
    val result = syncEngine.syncAll(serverIp.value, serverPort.value)
    result.onSuccess { summary ->
        lastSync.value = summary.timestamp
        dbHelper.setSetting("last_sync_time", summary.timestamp)
        // For example, counts of 3 bills, 2 vehicles and 5 instalments give "✅ Sincronizzati: 3
        // bollette, 2 veicoli, 5 rate."
        syncAllMsg.value =
            "✅ Sincronizzati: ${summary.billsCount} bollette, ${summary.vehiclesCount} veicoli, ${summary.aderRateCount} rate."
        loadStatus(scope, isLoadingStatus, statusError, syncEngine, serverIp, serverPort, adminStatus)
    }.onFailure { e ->
        syncAllMsg.value = "❌ Sync fallito: ${e.localizedMessage}"
    }
    isSyncingAll.value = false
}
