/*
 * Asks the server to test its Drive connection, shows the result as a message marked ✅ or ❌, and
 * clears the testing flag.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

private suspend fun testDriveAndReport(
    syncEngine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    driveTestMsg: MutableState<String>,
    isTestingDrive: MutableState<Boolean>
) {
    val result = syncEngine.testDrive(serverIp.value, serverPort.value)
    // A failure whose exception has no localized message is shown as the mark followed by the text
    // null.
    val message = if (result.isSuccess) {
        "✅ ${result.getOrNull()}"
    } else {
        "❌ ${result.exceptionOrNull()?.localizedMessage}"
    }
    driveTestMsg.value = message
    isTestingDrive.value = false
}
