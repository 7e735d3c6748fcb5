package com.solreza.homeagent.ui.screens.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.ui.components.GoogleAuthWebView
import com.solreza.homeagent.ui.components.GoogleSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The wizard's last step: the first full sync. Its counts, or its error, are told in
 * statusMessage; only a successful sync completes the setup.
 */
fun proceedToSync(
    scope: CoroutineScope,
    currentStep: MutableIntState,
    isProcessing: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    engine: SyncEngine,
    dbHelper: AppDatabaseHelper,
    onSetupComplete: () -> Unit,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>
) {
    currentStep.intValue = 4
    isProcessing.value = true
    statusMessage.value = "Prima sincronizzazione in corso…"
    scope.launch {
        val result = runCatching { engine.syncAll(serverIp.value, serverPort.value).getOrThrow() }
        isProcessing.value = false
        result.onSuccess { s ->
            statusMessage.value = "✅ Sincronizzati: ${s.billsCount} bollette, ${s.vehiclesCount} veicoli, ${s.aderRateCount} rate."
            dbHelper.setSetting("last_sync_time", s.timestamp)
            onSetupComplete()
        }.onFailure { statusMessage.value = "❌ Sincronizzazione fallita: ${it.localizedMessage}" }
    }
}

@Composable
private fun ToggleRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/** First-run wizard: 1 server and Google login, 2 Gmail/Tasks/Drive, 3 Money Lover, then the first sync. */
@Composable
fun SetupScreen(onSetupComplete: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }
    val engine = remember { SyncEngine(context) }
    val serverIp = remember { mutableStateOf(dbHelper.getSetting("server_ip", "server.example")) }
    val serverPort = remember { mutableStateOf(dbHelper.getSetting("server_port", "443")) }
    val userEmail = remember { mutableStateOf(dbHelper.getUserEmail()) }
    val userName = remember { mutableStateOf(dbHelper.getUserName()) }
    val mlEmail = remember { mutableStateOf(dbHelper.getSetting("moneylover_email", "")) }
    val mlPassword = remember { mutableStateOf("") }
    val mlWallet = remember { mutableStateOf(dbHelper.getSetting("moneylover_wallet", "")) }
    val gmailEnabled = remember { mutableStateOf(dbHelper.getSetting("gmail_enabled", "true").toBoolean()) }
    val tasksEnabled = remember { mutableStateOf(dbHelper.getSetting("google_tasks_enabled", "true").toBoolean()) }
    val driveEnabled = remember { mutableStateOf(dbHelper.getSetting("google_drive_enabled", "true").toBoolean()) }
    val currentStep = remember { mutableIntStateOf(1) }
    val isProcessing = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val showGoogleAuth = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Configurazione Home Agent", style = MaterialTheme.typography.headlineSmall)
        Text("Passo ${minOf(currentStep.intValue, 3)} di 3", style = MaterialTheme.typography.labelLarge)
        when (currentStep.intValue) {
            1 -> {
                OutlinedTextField(serverIp.value, { serverIp.value = it }, label = { Text("Host del server") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(serverPort.value, { serverPort.value = it }, label = { Text("Porta") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(enabled = !isProcessing.value, onClick = {
                    dbHelper.setSetting("server_ip", serverIp.value.trim())
                    dbHelper.setSetting("server_port", serverPort.value.trim())
                    statusMessage.value = ""
                    showGoogleAuth.value = true
                }) { Text("Accedi con Google") }
            }
            2 -> {
                Text("Benvenuto ${userName.value} (${userEmail.value})")
                ToggleRow("Scansione Gmail", gmailEnabled)
                ToggleRow("Promemoria Google Tasks", tasksEnabled)
                ToggleRow("Archivio Google Drive", driveEnabled)
                Button(enabled = !isProcessing.value, onClick = {
                    isProcessing.value = true
                    scope.launch {
                        runCatching { saveCloudToggles(engine, dbHelper, serverIp, serverPort, gmailEnabled, tasksEnabled, driveEnabled) }
                            .onSuccess { currentStep.intValue = 3 }
                            .onFailure { statusMessage.value = "❌ ${it.localizedMessage}" }
                        isProcessing.value = false
                    }
                }) { Text("Continua") }
            }
            else -> {
                OutlinedTextField(mlEmail.value, { mlEmail.value = it }, label = { Text("Email Money Lover") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(mlPassword.value, { mlPassword.value = it }, label = { Text("Password Money Lover") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(mlWallet.value, { mlWallet.value = it }, label = { Text("Portafoglio") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(enabled = !isProcessing.value, onClick = {
                    isProcessing.value = true
                    scope.launch {
                        runCatching {
                            saveMoneyLoverAndSync(engine, serverIp, serverPort, mlEmail, mlPassword, mlWallet, scope, currentStep,
                                isProcessing, statusMessage, dbHelper, onSetupComplete)
                        }.onFailure {
                            isProcessing.value = false
                            statusMessage.value = "❌ ${it.localizedMessage}"
                        }
                    }
                }) { Text("Completa configurazione") }
            }
        }
        if (statusMessage.value.isNotBlank()) Text(statusMessage.value)
    }

    if (showGoogleAuth.value) {
        GoogleAuthWebView(
            authUrl = GoogleSignIn.authUrl(),
            onCodeIntercepted = { code ->
                showGoogleAuth.value = false
                isProcessing.value = true
                scope.launch {
                    GoogleSignIn.exchangeCode(code).onSuccess { a ->
                        loginWithGoogle(engine, a.email, a.name, a.refreshToken, a.accessToken, a.clientId, a.clientSecret,
                            serverIp, serverPort, userEmail, userName, mlEmail, isProcessing, currentStep, statusMessage)
                    }.onFailure {
                        isProcessing.value = false
                        statusMessage.value = "Errore autenticazione Cloud: ${it.message}"
                    }
                }
            },
            onDismiss = {
                showGoogleAuth.value = false
                statusMessage.value = "Accesso Google annullato"
            }
        )
    }
}
