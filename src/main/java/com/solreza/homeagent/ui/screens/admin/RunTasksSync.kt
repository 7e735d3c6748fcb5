/*
 * Checks that the server can be reached before syncing all tasks, reports the outcome with a fixed
 * message, and clears the syncing flag in every branch.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun runTasksSync(
    engine: SyncEngine,
    serverIpState: MutableState<String>,
    serverPortState: MutableState<String>,
    tasksSyncMsgState: MutableState<String>,
    isSyncingTasksState: MutableState<Boolean>
) {
    val connected = engine.testConnection(
        serverIpState.value, serverPortState.value
    )
    // When the server is unreachable, syncAllTasks is never called.
    if (!connected) {
        tasksSyncMsgState.value = "❌ Server Cloud non raggiungibile."
    } else {
        val result = engine.syncAllTasks(
            serverIpState.value, serverPortState.value
        )
        // Unlike the Drive helpers, the failure's exception detail is not shown.
        tasksSyncMsgState.value = if (result.isSuccess) {
            "✅ Task sincronizzati (Server Cloud)!"
        } else {
            "❌ Errore sync task server."
        }
    }
    isSyncingTasksState.value = false
}
