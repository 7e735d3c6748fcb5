/*
 * Runs a full sync against the given server, then reloads the vehicle list from the local database
 * into Compose state and clears the refreshing flag, in that order, so the flag drops only after
 * the new list is in place.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.sync.SyncEngine

internal class SyncVehiclesCoroutine(
    private val syncEngine: SyncEngine,
    private val serverIp: String,
    private val serverPort: String,
    private val dbHelper: AppDatabaseHelper,
    private val vehicles: MutableState<List<Vehicle>>,
    private val isRefreshing: MutableState<Boolean>
) {
    // Sync errors are ignored; the local list is reloaded either way.
    suspend fun execute() { try { syncEngine.syncAll(serverIp, serverPort) } catch (ignore: Exception) {}; reloadVehicles(dbHelper, vehicles); isRefreshing.value = false }
}
