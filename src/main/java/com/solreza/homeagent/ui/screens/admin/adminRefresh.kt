/*
 * Handles pull-to-refresh by reloading the admin status and then running a full sync, ending by
 * clearing the isRefreshing flag the caller set.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/** Pull-to-refresh: stato + syncAll. */
internal suspend fun adminRefresh(
    syncEngine: SyncEngine,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>,
    isRefreshing: MutableState<Boolean>,
) {
    loadStatus(scope, isLoadingStatus, statusError, syncEngine, serverIp, serverPort, adminStatus)
    try {
        // The Result returned here is not inspected, so a failed sync neither shows a message nor
        // stops the refresh.
        syncEngine.syncAll(serverIp.value, serverPort.value)
    } catch (e: Exception) {
        // Errori del sync ignorati: il refresh termina comunque.
    }
    isRefreshing.value = false
}
