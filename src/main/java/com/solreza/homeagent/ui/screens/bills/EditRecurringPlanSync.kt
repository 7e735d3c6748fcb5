package com.solreza.homeagent.ui.screens.bills

import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Sends the whole updated plan and gives the server's answer. No local database write happens here.
 */
internal suspend fun EditRecurringPlanSync(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    updated: RecurringPayment
) = syncEngine.editRecurringPayment(serverIp, serverPort, updated)
