package com.solreza.homeagent.ui.screens.vehicles

import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

/**
 * Salva le modifiche a un pagamento/costo e, se presente, carica la nuova ricevuta.
 */
suspend fun updateVehiclePayment(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    updated: VehiclePayment,
    newReceiptFile: File?
) {
    engine.updateVehiclePayment(serverIp, serverPort, updated)
    // The receipt is uploaded only after the payment update returns, so no upload happens if that
    // update throws.
    if (newReceiptFile != null) {
        engine.uploadVehicleReceipt(serverIp, serverPort, updated.serverId ?: updated.id, newReceiptFile)
    }
}
