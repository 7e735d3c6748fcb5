/*
 * Saves one new vehicle through the sync engine to the given server address and port, and lets any
 * exception reach the caller.
 */
package com.solreza.homeagent.ui.screens.vehicles

import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.sync.SyncEngine

internal class SaveVehicleCoroutine(
    private val syncEngine: SyncEngine,
    private val serverIp: String,
    private val serverPort: String,
    private val newVehicle: Vehicle
) {
    suspend fun execute() { syncEngine.saveVehicle(serverIp, serverPort, newVehicle) }
}
