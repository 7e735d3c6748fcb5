/*
 * Asks the engine to test Drive using the current IP and port state values, publishes a ✅ or ❌
 * message, and clears the testing flag.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun runDriveTest(
    engine: SyncEngine,
    serverIpState: MutableState<String>,
    serverPortState: MutableState<String>,
    driveTestMsgState: MutableState<String>,
    isTestingDriveState: MutableState<Boolean>
) {
    val result = engine.testDrive(
        serverIpState.value, serverPortState.value
    )
    // A missing exception or message shows as "null".
    driveTestMsgState.value = if (result.isSuccess) {
        "✅ ${result.getOrNull()}"
    } else {
        "❌ ${result.exceptionOrNull()?.localizedMessage}"
    }
    isTestingDriveState.value = false
}
