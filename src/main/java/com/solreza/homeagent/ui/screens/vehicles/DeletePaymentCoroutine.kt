/*
 * Deletes one vehicle payment through the sync engine, then clears the deleting flag and the
 * selected payment held in Compose state.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.data.sync.SyncEngine

internal class DeletePaymentCoroutine(
    private val syncEngine: SyncEngine,
    private val serverIp: String,
    private val serverPort: String,
    private val p: VehiclePayment,
    private val isDeletingPayment: MutableState<Boolean>,
    private val paymentToDelete: MutableState<VehiclePayment?>
) {
    /**
     * The finally block clears both states even when the delete throws or is cancelled, and the
     * exception still propagates.
     */
    suspend fun execute() { try { syncEngine.deleteVehiclePayment(serverIp, serverPort, p.id) } finally { isDeletingPayment.value = false; paymentToDelete.value = null } }
}
