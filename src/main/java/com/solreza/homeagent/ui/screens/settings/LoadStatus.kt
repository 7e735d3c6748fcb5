package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/** The settings fragments' form of loadStatus, without an error state. */
internal fun loadStatus(
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>
) = com.solreza.homeagent.ui.screens.admin.loadStatus(scope, isLoadingStatus, mutableStateOf(""), engine, serverIp, serverPort, adminStatus)
