/*
 * Asks the sync engine for a test notification at the host and port held in UI state, then reports
 * the outcome through the shared state.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun triggerPushTest(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>, serverPort: MutableState<String>,
    pushTestResult: MutableState<String>, isTestingPush: MutableState<Boolean>
) {
    val result = syncEngine.triggerTestNotification(serverIp.value, serverPort.value)
    pushTestResult.value = if (result.isSuccess) "✅ Notifica push inviata!" else "❌ Errore: ${result.exceptionOrNull()?.localizedMessage}"
    // Cleared only after the result message is set, on both success and failure.
    isTestingPush.value = false
}
