/*
 * Runs a full sync and turns its summary or error into the message shown on the admin screen, then
 * clears the busy flag.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun syncAllExpenses(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    lastSync: MutableState<String>,
    syncAllMsg: MutableState<String>,
    isSyncingAll: MutableState<Boolean>
) {
    val result = syncEngine.syncAll(serverIp.value, serverPort.value)
    // On success the summary's timestamp becomes the last-sync value and its three counts go into
    // the message.
    if (result.isSuccess) {
        val summary = result.getOrThrow()
        lastSync.value = summary.timestamp
        syncAllMsg.value = "✅ Sincronizzati: ${summary.billsCount} bollette, ${summary.vehiclesCount} veicoli, ${summary.aderRateCount} rate."
    }
    // On failure only the message changes, and lastSync keeps its old value.
    result.exceptionOrNull()?.let { syncAllMsg.value = "❌ Errore: ${it.localizedMessage}" }
    isSyncingAll.value = false
}
