package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun DeleteRecurringPlanSync(
    plan: RecurringPayment,
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    isDeletingPlanDelegate: MutableState<Boolean>,
    planToDeleteDelegate: MutableState<RecurringPayment?>
) {
    try {
        // If the plan has no server id yet, its local id is sent instead.
        syncEngine.deleteRecurringPayment(serverIp, serverPort, plan.serverId ?: plan.id)
    } finally {
        isDeletingPlanDelegate.value = false
        planToDeleteDelegate.value = null
    }
}
