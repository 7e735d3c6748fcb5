package com.solreza.homeagent.ui.screens.bills

import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Sends the whole updated plan and gives the server's answer. No local database write happens here.
 * A plan with no server id is not on the server yet: nothing is sent (false), and the next sync
 * creates it.
 */
internal suspend fun editRecurringPlanSync(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    updated: RecurringPayment
) = if (updated.serverId == null) Result.success(false) else syncEngine.editRecurringPayment(serverIp, serverPort, updated)
