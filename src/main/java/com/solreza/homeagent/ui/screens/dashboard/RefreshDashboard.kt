/*
 * Pulls fresh data from the server, then reloads the dashboard summary from the local database and
 * clears the refreshing flag.
 */
package com.solreza.homeagent.ui.screens.dashboard

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.DashboardSummary
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun refreshDashboard(
    dbHelper: AppDatabaseHelper,
    syncEngine: SyncEngine,
    summary: MutableState<DashboardSummary>,
    isRefreshing: MutableState<Boolean>
) {
    // These defaults apply when no server settings are stored.
    val ip   = dbHelper.getSetting("server_ip",   "homeagent-server.example")
    val port = dbHelper.getSetting("server_port", "443")
    try { syncEngine.syncAll(ip, port) } catch (e: Exception) { /* sync failures are ignored; local data is still reloaded */ }
    refreshData(dbHelper, summary)
    isRefreshing.value = false
}
