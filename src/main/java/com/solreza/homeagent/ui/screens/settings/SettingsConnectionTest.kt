/*
 * Checks whether the server at the entered address answers, shows the outcome as a message and
 * clears the busy flag.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun settingsConnectionTest(
    syncEngine: SyncEngine,
    serverIp:   androidx.compose.runtime.MutableState<String>,
    serverPort: androidx.compose.runtime.MutableState<String>,
    connectionTestMsg:   androidx.compose.runtime.MutableState<String>,
    isTestingConnection: androidx.compose.runtime.MutableState<Boolean>,
) {
    val ok = syncEngine.testConnection(serverIp.value, serverPort.value)
    // A false result, whatever its cause, gives the same failure text.
    connectionTestMsg.value = if (ok) "✅ Server Raggiungibile!" else "❌ Connessione fallita."
    isTestingConnection.value = false
}
