/*
 * Runs a full sync with the entered server; on success it stores the returned timestamp as the
 * last sync time and shows a short toast.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun settingsSyncAll(
    syncEngine: SyncEngine,
    serverIp:   androidx.compose.runtime.MutableState<String>,
    serverPort: androidx.compose.runtime.MutableState<String>,
    context: android.content.Context,
    lastSync: androidx.compose.runtime.MutableState<String>,
    isSyncingAll: androidx.compose.runtime.MutableState<Boolean>,
) {
    val result = syncEngine.syncAll(serverIp.value, serverPort.value)
    // On failure no message is shown and lastSync keeps its old value.
    if (result.isSuccess) {
        lastSync.value = result.getOrThrow().timestamp
        android.widget.Toast.makeText(context, "✅ Sincronizzazione completata!", android.widget.Toast.LENGTH_SHORT).show()
    }
    isSyncingAll.value = false
}
