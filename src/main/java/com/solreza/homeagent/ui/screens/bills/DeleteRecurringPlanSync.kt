package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun deleteRecurringPlanSync(
    plan: RecurringPayment,
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    isDeletingPlan: MutableState<Boolean>,
    planToDelete: MutableState<RecurringPayment?>
) {
    try {
        // A plan with no server id was never sent, so the server has nothing to delete.
        plan.serverId?.let { syncEngine.deleteRecurringPayment(serverIp, serverPort, it) }
    } finally {
        isDeletingPlan.value = false
        planToDelete.value = null
    }
}
