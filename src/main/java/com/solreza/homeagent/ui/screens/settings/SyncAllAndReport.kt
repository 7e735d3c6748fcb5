/*
 * Runs a full sync against the current server address and reports the outcome through Compose
 * state, setting the last-sync timestamp and a summary message.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

private suspend fun syncAllAndReport(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    lastSync: MutableState<String>,
    syncAllMsg: MutableState<String>,
    isSyncingAll: MutableState<Boolean>
) {
    val result = syncEngine.syncAll(serverIp.value, serverPort.value)
    result.onSuccess {
        // The timestamp is updated only on success, so a failed sync leaves the previous value
        // shown.
        lastSync.value = it.timestamp
        syncAllMsg.value = "✅ Sincronizzati: ${it.billsCount} bollette, ${it.vehiclesCount} veicoli."
    }
    result.onFailure {
        syncAllMsg.value = "❌ Errore: ${it.localizedMessage}"
    }
    // This is cleared after either outcome, so the caller's syncing indicator stops.
    isSyncingAll.value = false
}
