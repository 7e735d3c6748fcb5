/*
 * Asks the server to send a test notification, turns the returned result into a success or error
 * message and clears the busy flag.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun settingsPushTest(
    syncEngine: SyncEngine,
    serverIp:   androidx.compose.runtime.MutableState<String>,
    serverPort: androidx.compose.runtime.MutableState<String>,
    pushTestResult:  androidx.compose.runtime.MutableState<String>,
    isTestingPush:   androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = syncEngine.triggerTestNotification(serverIp.value, serverPort.value)
    // Any failure shows the same generic text, and its cause is not shown.
    pushTestResult.value = if (r.isSuccess) "✅ Notifica inviata!" else "❌ Errore test."
    isTestingPush.value = false
}
