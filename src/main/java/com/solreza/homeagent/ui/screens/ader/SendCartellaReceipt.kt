package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

// Carica tramite il SyncEngine la ricevuta di pagamento di una cartella.
suspend fun sendCartellaReceipt(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    cartella: CartellaAder,
    receiptFile: File,
    paymentDate: String
) {
    // Only cartellaId identifies the target; upload exceptions propagate to the caller, unlike the
    // sync in syncAndReload.
    engine.uploadCartellaReceipt(serverIp, serverPort, cartella.cartellaId, receiptFile, paymentDate)
}
