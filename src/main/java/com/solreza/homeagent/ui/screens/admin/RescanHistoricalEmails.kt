/*
 * Asks the server to rescan past emails over the chosen number of days and shows the outcome in
 * the admin screen's state. If the server is unreachable it stops early, before any rescan or
 * sync. Otherwise a full sync follows the rescan, and the busy flag is cleared on both paths.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun rescanHistoricalEmails(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    selectedRescanDays: MutableIntState,
    emailRescanMsg: MutableState<String>,
    isRescanningEmails: MutableState<Boolean>
) {
    val online = syncEngine.testConnection(serverIp.value, serverPort.value)
    if (!online) {
        emailRescanMsg.value = "❌ Server Cloud non raggiungibile."
        isRescanningEmails.value = false
        return
    }
    val rescanResult = syncEngine.rescanHistoricalEmails(serverIp.value, serverPort.value, selectedRescanDays.intValue)
    val exception = rescanResult.exceptionOrNull()
    // A null exception means success, so getOrThrow cannot throw here.
    emailRescanMsg.value = if (exception == null) rescanResult.getOrThrow() else "❌ ${exception.localizedMessage}"
    // Refresh local data regardless of the rescan outcome
    syncEngine.syncAll(serverIp.value, serverPort.value)
    isRescanningEmails.value = false
}
