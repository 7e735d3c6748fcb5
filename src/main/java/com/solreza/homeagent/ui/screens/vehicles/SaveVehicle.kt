package com.solreza.homeagent.ui.screens.vehicles

import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Salva le modifiche di un veicolo sul server.
 */
suspend fun saveVehicle(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    updated: Vehicle
) {
    // Server errors are not caught here and reach the caller.
    engine.saveVehicle(serverIp, serverPort, updated)
}
