package com.solreza.homeagent.ui.screens.bills

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.data.sync.markBillAsPaid
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.ui.components.ReceiptViewerDialog
import com.solreza.homeagent.util.FileUtils
import com.solreza.homeagent.util.ServiceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun reloadBills(dbHelper: AppDatabaseHelper, allBills: MutableState<List<Bill>>) {
    allBills.value = withContext(Dispatchers.IO) { dbHelper.getAllBills() }
}

internal fun reloadRecurringPlans(dbHelper: AppDatabaseHelper, plans: MutableState<List<RecurringPayment>>) {
    plans.value = dbHelper.getAllRecurringPayments()
}

internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBillToDelete(state: MutableState<Bill?>, bill: Bill?) { state.value = bill }
internal fun setIsDeletingBill(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBillToUploadReceipt(state: MutableState<Bill?>, bill: Bill?) { state.value = bill }
internal fun setReceiptToView(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

/** The bill the scheduler's notification points at: by id, or by provider and due date. */
private fun isHighlighted(bill: Bill, target: HomeAgentScheduler.BillHighlightTarget?) = target != null &&
    ((target.billId != null && (bill.id == target.billId || bill.serverId == target.billId)) ||
        (!target.provider.isNullOrBlank() && bill.provider.equals(target.provider, true) &&
            (target.dueDate == null || bill.dueDate.take(10) == target.dueDate.take(10))))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillsScreen(onBack: () -> Unit, onVehiclesClick: () -> Unit, onAderClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }
    val syncEngine = remember { SyncEngine(context) }
    val serverIp = remember { dbHelper.getSetting("server_ip", "server.example") }
    val serverPort = remember { dbHelper.getSetting("server_port", "443") }

    val allBills = remember { mutableStateOf(emptyList<Bill>()) }
    val plans = remember { mutableStateOf(emptyList<RecurringPayment>()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val billToDelete = remember { mutableStateOf<Bill?>(null) }
    val isDeletingBill = remember { mutableStateOf(false) }
    val billToUploadReceipt = remember { mutableStateOf<Bill?>(null) }
    val receiptToView = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showAddBill = remember { mutableStateOf(false) }
    val planToEdit = remember { mutableStateOf<RecurringPayment?>(null) }
    val showAddPlan = remember { mutableStateOf(false) }
    val planToDelete = remember { mutableStateOf<RecurringPayment?>(null) }
    val isDeletingPlan = remember { mutableStateOf(false) }
    val highlight by HomeAgentScheduler.highlightBillEvent.collectAsState()

    LaunchedEffect(Unit) {
        reloadBills(dbHelper, allBills)
        reloadRecurringPlans(dbHelper, plans)
        HomeAgentScheduler.onDataChanged.collect(BillsReloadCollector(dbHelper, allBills))
    }

    // The picked receipt is copied under files/receipts and marks the bill paid, locally and on the server.
    val receiptPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bill = billToUploadReceipt.value
        setBillToUploadReceipt(billToUploadReceipt, null)
        if (uri == null || bill == null) return@rememberLauncherForActivityResult
        scope.launch {
            val saved = withContext(Dispatchers.IO) { FileUtils.saveUriToInternalStorage(context, uri) } ?: return@launch
            val today = FileUtils.todayDateIso()
            dbHelper.markBillAsPaid(bill.id, today, saved.name)
            reloadBills(dbHelper, allBills)
            bill.serverId?.let { sid ->
                runCatching { syncEngine.executeWithFallback(serverIp, serverPort) { syncEngine.markBillAsPaid(it, sid, today) } }
            }
        }
    }
    LaunchedEffect(billToUploadReceipt.value) {
        if (billToUploadReceipt.value != null) receiptPicker.launch(arrayOf("application/pdf", "image/*"))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bollette") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") } },
                actions = {
                    IconButton(onClick = {
                        setRefreshing(isRefreshing, true)
                        scope.launch { refreshBills(syncEngine, serverIp, serverPort, dbHelper, allBills, isRefreshing) }
                    }) { Icon(Icons.Default.Refresh, "Aggiorna") }
                    IconButton(onClick = onVehiclesClick) { Icon(Icons.Default.DirectionsCar, "Veicoli") }
                    IconButton(onClick = onAderClick) { Icon(Icons.Default.AccountBalance, "AdER") }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { showAddBill.value = true }) { Icon(Icons.Default.Add, null); Text("Nuova bolletta") }
                    TextButton(onClick = { showAddPlan.value = true }) { Icon(Icons.Default.Add, null); Text("Nuovo piano") }
                }
                if (isRefreshing.value) Text("Aggiornamento in corso…")
            }
            items(allBills.value, key = { "bill_${it.id}" }) { bill ->
                val highlighted = isHighlighted(bill, highlight)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    border = if (highlighted) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
                ) {
                    Column(Modifier.padding(12.dp)) {
                        val visuals = ServiceHelper.getVisuals(bill.serviceType)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(visuals.icon, null, tint = visuals.color)
                            Text(visuals.label)
                        }
                        Text("${bill.provider} • ${FileUtils.formatEuro(bill.amount)}", style = MaterialTheme.typography.titleMedium)
                        Text("Scadenza ${FileUtils.formatDateItalian(bill.dueDate)} • ${if (bill.isPaid) "Pagata" else "Da pagare"}")
                        if (highlighted) Text("Dalla notifica", color = MaterialTheme.colorScheme.primary)
                        Row {
                            if (!bill.isPaid) TextButton(onClick = SetBillToUploadReceiptAction(bill, billToUploadReceipt)) { Text("Carica ricevuta") }
                            bill.receiptFilename?.let { TextButton(onClick = { SetReceiptToViewAction(bill, receiptToView)(it) }) { Text("Vedi ricevuta") } }
                            TextButton(onClick = SetBillToDeleteAction(bill, billToDelete)) { Text("Elimina") }
                        }
                    }
                }
            }
            item { Text("Piani ricorrenti", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
            items(plans.value, key = { "plan_${it.id}" }) { plan ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(plan.name, style = MaterialTheme.typography.titleMedium)
                            Text("${FileUtils.formatEuro(plan.amount)} • ${plan.frequency} dal ${plan.firstDueDate}")
                            Row {
                                TextButton(onClick = EditRecurringPlanAction(plan, planToEdit)) { Text("Modifica") }
                                TextButton(onClick = DeleteRecurringPlanAction(plan, planToDelete)) { Text("Elimina piano") }
                            }
                        }
                        Switch(
                            checked = plan.isActive,
                            onCheckedChange = RecurringPlanToggleClick(dbHelper, plan, scope, plans, syncEngine, serverIp, serverPort)
                        )
                    }
                }
            }
        }
    }

    // Once the list shows the highlighted bill, the event is consumed.
    LaunchedEffect(highlight, allBills.value) {
        if (highlight != null && allBills.value.any { isHighlighted(it, highlight) }) {
            kotlinx.coroutines.delay(4000)
            HomeAgentScheduler.clearHighlightBill()
        }
    }

    if (showAddBill.value) {
        BillForm(onDismiss = { showAddBill.value = false }) { newBill ->
            showAddBill.value = false
            scope.launch {
                val localId = withContext(Dispatchers.IO) { dbHelper.insertOrUpdateBill(newBill.copy(synced = false)) }
                reloadBills(dbHelper, allBills)
                runCatching { saveManualBill(syncEngine, serverIp, serverPort, newBill, dbHelper, localId, allBills) }
                reloadBills(dbHelper, allBills)
            }
        }
    }

    billToDelete.value?.let { bill ->
        AlertDialog(
            onDismissRequest = { if (!isDeletingBill.value) setBillToDelete(billToDelete, null) },
            title = { Text("Eliminare la bolletta?") },
            text = { Text("${bill.provider} • ${FileUtils.formatEuro(bill.amount)}") },
            confirmButton = {
                TextButton(enabled = !isDeletingBill.value, onClick = {
                    setIsDeletingBill(isDeletingBill, true)
                    scope.launch {
                        dbHelper.deleteBill(bill.id)
                        reloadBills(dbHelper, allBills)
                        runCatching { deleteSelectedBill(syncEngine, serverIp, serverPort, bill, context, dbHelper, billToDelete, isDeletingBill) }
                        setBillToDelete(billToDelete, null)
                        reloadBills(dbHelper, allBills)
                    }
                }) { Text("Conferma eliminazione") }
            },
            dismissButton = { TextButton(onClick = { setBillToDelete(billToDelete, null) }) { Text("Annulla") } }
        )
    }

    receiptToView.value?.let { (filename, title) ->
        ReceiptViewerDialog(context, filename, title) { setReceiptToView(receiptToView, null) }
    }

    if (showAddPlan.value) {
        PlanForm(initial = null, onDismiss = { showAddPlan.value = false }) { newPlan ->
            showAddPlan.value = false
            scope.launch {
                val localId = dbHelper.insertOrUpdateRecurringPayment(newPlan.copy(synced = false))
                reloadRecurringPlans(dbHelper, plans)
                runCatching { createRecurringPlanSync(syncEngine, serverIp, serverPort, newPlan, dbHelper, localId, plans) }
                reloadRecurringPlans(dbHelper, plans)
            }
        }
    }

    planToEdit.value?.let { plan ->
        PlanForm(initial = plan, onDismiss = { planToEdit.value = null }) { updated ->
            planToEdit.value = null
            scope.launch {
                dbHelper.insertOrUpdateRecurringPayment(updated.copy(synced = false))
                reloadRecurringPlans(dbHelper, plans)
                runCatching {
                    if (editRecurringPlanSync(syncEngine, serverIp, serverPort, updated).getOrThrow()) dbHelper.insertOrUpdateRecurringPayment(updated.copy(synced = true))
                }
            }
        }
    }

    planToDelete.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { planToDelete.value = null },
            title = { Text("Eliminare il piano ${plan.name}?") },
            confirmButton = {
                TextButton(enabled = !isDeletingPlan.value, onClick = {
                    isDeletingPlan.value = true
                    scope.launch {
                        dbHelper.deleteRecurringPayment(plan.id)
                        reloadRecurringPlans(dbHelper, plans)
                        runCatching { deleteRecurringPlanSync(plan, syncEngine, serverIp, serverPort, isDeletingPlan, planToDelete) }
                        isDeletingPlan.value = false
                        planToDelete.value = null
                    }
                }) { Text("Conferma eliminazione") }
            },
            dismissButton = { TextButton(onClick = { planToDelete.value = null }) { Text("Annulla") } }
        )
    }
}

/** A manual bill: provider, service type, amount and due date; name and amount are required. */
@Composable
private fun BillForm(onDismiss: () -> Unit, onSave: (Bill) -> Unit) {
    val provider = remember { mutableStateOf("") }
    val serviceType = remember { mutableStateOf("luce") }
    val amount = remember { mutableStateOf("") }
    val dueDate = remember { mutableStateOf(FileUtils.todayDateIso()) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nuova bolletta") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(provider.value, { provider.value = it }, label = { Text("Fornitore") })
                OutlinedTextField(serviceType.value, { serviceType.value = it }, label = { Text("Tipo servizio") })
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Importo") })
                OutlinedTextField(dueDate.value, { dueDate.value = it }, label = { Text("Scadenza (AAAA-MM-GG)") })
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.value.replace(",", ".").toDoubleOrNull()
                if (provider.value.isBlank() || value == null || value <= 0.0) {
                    error.value = "Fornitore e importo sono obbligatori"
                } else {
                    onSave(Bill(provider = provider.value.trim(), serviceType = serviceType.value.trim(), amount = value, dueDate = dueDate.value.trim()))
                }
            }) { Text("Salva bolletta") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}

/** A recurring plan: name, amount, first due date and frequency. */
@Composable
private fun PlanForm(initial: RecurringPayment?, onDismiss: () -> Unit, onSave: (RecurringPayment) -> Unit) {
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val amount = remember { mutableStateOf(initial?.amount?.toString() ?: "") }
    val firstDue = remember { mutableStateOf(initial?.firstDueDate ?: FileUtils.todayDateIso()) }
    val frequency = remember { mutableStateOf(initial?.frequency ?: "monthly") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Nuovo piano ricorrente" else "Modifica piano") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Nome piano") })
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Importo piano") })
                OutlinedTextField(firstDue.value, { firstDue.value = it }, label = { Text("Prima scadenza") })
                OutlinedTextField(frequency.value, { frequency.value = it }, label = { Text("Frequenza") })
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.value.replace(",", ".").toDoubleOrNull()
                if (name.value.isBlank() || value == null) error.value = "Nome e importo sono obbligatori"
                else onSave((initial ?: RecurringPayment(name = "")).copy(
                    name = name.value.trim(), amount = value, firstDueDate = firstDue.value.trim(), frequency = frequency.value.trim()))
            }) { Text("Salva piano") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}
