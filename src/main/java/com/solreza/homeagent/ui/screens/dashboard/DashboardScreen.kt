package com.solreza.homeagent.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.DashboardSummary
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.ui.components.GlobalSearchDialog
import com.solreza.homeagent.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun refreshData(dbHelper: AppDatabaseHelper, summary: MutableState<DashboardSummary>) {
    summary.value = withContext(Dispatchers.IO) { dbHelper.getDashboardSummary() }
}

@Composable
private fun NavCard(title: String, detail: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onBillsClick: () -> Unit,
    onVehiclesClick: () -> Unit,
    onAderClick: () -> Unit,
    onExpensesClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }
    val syncEngine = remember { SyncEngine(context) }
    val summary = remember { mutableStateOf(DashboardSummary()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        refreshData(dbHelper, summary)
        HomeAgentScheduler.onDataChanged.collect(DashboardRefreshCollector(dbHelper, summary))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Home Agent") },
                actions = {
                    IconButton(onClick = { showSearch.value = true }) { Icon(Icons.Default.Search, "Cerca") }
                    IconButton(onClick = {
                        isRefreshing.value = true
                        scope.launch { refreshDashboard(dbHelper, syncEngine, summary, isRefreshing) }
                    }) { Icon(Icons.Default.Refresh, "Aggiorna") }
                }
            )
        }
    ) { padding ->
        val s = summary.value
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Totale da pagare: ${FileUtils.formatEuro(s.totalPendingAmount)}", style = MaterialTheme.typography.headlineSmall)
            if (isRefreshing.value) Text("Aggiornamento in corso…")
            NavCard("Bollette", "${s.pendingBillsCount} da pagare • ${FileUtils.formatEuro(s.pendingBillsAmount)}", onBillsClick)
            NavCard("Veicoli", "${s.upcomingVehicleDeadlines} veicoli con scadenze", onVehiclesClick)
            NavCard("AdER", "${s.upcomingTaxInstallments} rate da saldare", onAderClick)
            NavCard("Spese", "Entrate e uscite", onExpensesClick)
            NavCard("Impostazioni", "Server, account e tema", onSettingsClick)
        }
    }

    if (showSearch.value) {
        val close = { showSearch.value = false }
        GlobalSearchDialog(
            onDismiss = close,
            onNavigateToBills = { close(); onBillsClick() },
            onNavigateToVehicles = { close(); onVehiclesClick() },
            onNavigateToAder = { close(); onAderClick() },
            onNavigateToExpenses = onExpensesClick
        )
    }
}
