/*
 * Rescans historical emails over the selected number of days, posts the outcome text, then runs a
 * full sync before clearing the rescanning flag.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.sync.SyncEngine

suspend fun rescanEmailsAndReport(
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    selectedRescanDays: MutableIntState,
    emailRescanMsg: MutableState<String>,
    isRescanningEmails: MutableState<Boolean>
) {
    val result = engine.rescanHistoricalEmails(serverIp.value, serverPort.value, selectedRescanDays.intValue)
    // Success text is shown exactly as returned, with no check mark added.
    val msg = result.fold(onSuccess = { it }, onFailure = { "❌ ${it.localizedMessage}" })
    emailRescanMsg.value = msg
    // The full sync's result is not used, and the flag is cleared only after this call returns.
    engine.syncAll(serverIp.value, serverPort.value)
    isRescanningEmails.value = false
}
