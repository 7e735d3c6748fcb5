/*
 * Checks whether the configured server answers, shows a success or failure message, then clears
 * the busy flag.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun testServerConnection(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    connectionTestMsg: MutableState<String>,
    isTestingConnection: MutableState<Boolean>
) {
    // Reads the ip and port as they are when this runs.
    val isConnected = syncEngine.testConnection(serverIp.value, serverPort.value)
    connectionTestMsg.value = if (isConnected) "✅ Server Cloud Raggiungibile via HTTPS!" else "❌ Connessione fallita. Verifica la connessione."
    isTestingConnection.value = false
}
