package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.sync.SyncEngine
import java.io.File

// Carica tramite il SyncEngine la ricevuta di pagamento di una rata.
suspend fun sendAderReceipt(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    rata: RataAder,
    receiptFile: File,
    paymentDate: String
) {
    // The rata is identified by its cartellaId plus numeroRata; upload errors propagate uncaught.
    engine.uploadAderReceipt(serverIp, serverPort, rata.cartellaId, rata.numeroRata, receiptFile, paymentDate)
}
