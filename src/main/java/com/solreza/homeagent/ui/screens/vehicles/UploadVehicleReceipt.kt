package com.solreza.homeagent.ui.screens.vehicles

import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

/**
 * Carica il file di una ricevuta sul server per il record indicato.
 */
suspend fun uploadVehicleReceipt(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    newId: Long,
    receiptFile: File
) {
    // Failures from the upload are not caught here and reach the caller.
    engine.uploadVehicleReceipt(serverIp, serverPort, newId, receiptFile)
}
