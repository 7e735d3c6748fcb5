/*
 * Syncs all expenses with the server at the stored address, then sets a fixed status message and
 * clears the syncing flag.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.sync.SyncEngine

suspend fun syncExpensesAndReport(
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    mlSyncMsg: MutableState<String>,
    isSyncingML: MutableState<Boolean>
) {
    val result = engine.syncAllExpenses(serverIp.value, serverPort.value)
    // Both messages are fixed, so no exception detail reaches the user.
    mlSyncMsg.value = if (result.isSuccess) "✅ Spese sincronizzate!" else "❌ Errore sync."
    isSyncingML.value = false
}
