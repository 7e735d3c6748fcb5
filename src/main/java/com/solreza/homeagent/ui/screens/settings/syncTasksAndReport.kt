/*
 * Syncs all tasks with the server at the stored address, then sets a fixed outcome message and
 * clears the task-syncing flag.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.sync.SyncEngine

suspend fun syncTasksAndReport(
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    tasksSyncMsg: MutableState<String>,
    isSyncingTasks: MutableState<Boolean>
) {
    val result = engine.syncAllTasks(serverIp.value, serverPort.value)
    // Only success or failure is reported; the result's value and error are not shown.
    tasksSyncMsg.value = if (result.isSuccess) "✅ Task sincronizzati e deduplicati!" else "❌ Errore sync task."
    isSyncingTasks.value = false
}
