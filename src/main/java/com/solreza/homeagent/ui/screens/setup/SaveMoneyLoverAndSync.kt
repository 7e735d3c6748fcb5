package com.solreza.homeagent.ui.screens.setup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Salva le credenziali Money Lover e poi avvia la fase di sync del wizard.
 */
suspend fun saveMoneyLoverAndSync(
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    mlEmail: MutableState<String>,
    mlPassword: MutableState<String>,
    mlWallet: MutableState<String>,
    scope: CoroutineScope,
    currentStep: MutableIntState,
    isProcessing: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    dbHelper: AppDatabaseHelper,
    onSetupComplete: () -> Unit
) {
    // E-mail and wallet are trimmed before sending; the password is sent as typed. A blank wallet
    // name, such as "  ", falls back to "Conto Principale".
    engine.saveMoneyLoverCredentials(
        serverIp.value, serverPort.value,
        mlEmail.value.trim(),
        mlPassword.value,
        mlWallet.value.trim().ifBlank { "Conto Principale" }
    )
    // Sync starts only after the credentials call returns. If that call throws, the wizard does
    // not advance.
    proceedToSync(
        scope, currentStep, isProcessing, statusMessage,
        engine, dbHelper, onSetupComplete, serverIp, serverPort
    )
}
