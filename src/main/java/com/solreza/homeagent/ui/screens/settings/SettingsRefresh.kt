/*
 * Refreshes the settings screen by reloading the admin status, then running a full sync, and
 * finally clearing the refreshing flag.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

internal suspend fun settingsRefresh(
    syncEngine: SyncEngine,
    scope: CoroutineScope,
    isLoadingStatus: androidx.compose.runtime.MutableState<Boolean>,
    serverIp: androidx.compose.runtime.MutableState<String>,
    serverPort: androidx.compose.runtime.MutableState<String>,
    adminStatus: androidx.compose.runtime.MutableState<AdminSystemStatus?>,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The status reload runs first and gets its own loading flag, kept apart from isRefreshing.
    loadStatus(scope, isLoadingStatus, syncEngine, serverIp, serverPort, adminStatus)
    // Sync errors are ignored; the refresh indicator is cleared either way
    try { syncEngine.syncAll(serverIp.value, serverPort.value) } catch (e: Exception) {}
    isRefreshing.value = false
}
