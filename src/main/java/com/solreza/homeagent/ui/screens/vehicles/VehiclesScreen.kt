/*
 * Lists the vehicles stored in the local database and lets the user add, edit and delete them,
 * update their odometer, and record, edit, delete and view the receipts of their payments.
 * VehiclesScreen owns all the state. Rows and dialogs receive its nullable MutableState holders,
 * and each holder that turns non-null makes its matching dialog appear further down. Every save or
 * delete first writes through AppDatabaseHelper and reloads the list. It then launches a coroutine
 * that repeats the change against the configured server, and runCatching absorbs any failure, so
 * the local change stays. The vehicle list loads on entry and again on each
 * HomeAgentScheduler.onDataChanged emission, while payments load for the vehicle whose payments
 * dialog is open.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.ui.components.ReceiptViewerDialog
import com.solreza.homeagent.util.FileUtils
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/**
 * Replaces the whole state with a fresh read of every vehicle, on the calling thread, and the new
 * value recomposes the list. It is called after each local write, so the screen shows the change
 * before the server is contacted.
 */
internal fun reloadVehicles(dbHelper: AppDatabaseHelper, vehicles: MutableState<List<Vehicle>>) {
    vehicles.value = dbHelper.getAllVehicles()
}

/** A vehicle with its odometer, service and the deadlines set on it. */
@Composable
fun VehicleCard(
    vehicle: Vehicle,
    onUpdateKm: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPayments: () -> Unit,
    onAddPayment: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${vehicle.name} • ${vehicle.plate}", style = MaterialTheme.typography.titleMedium)
            Text("Contachilometri: ${FileUtils.formatNumber(vehicle.currentOdometerKm)} km")
            // The next service is the last service reading plus the interval, e.g. 60000 + 15000 =
            // 75000 km. It is shown whatever the current odometer reads.
            val nextServiceKm = vehicle.lastServiceKm + vehicle.serviceIntervalKm
            Text("Tagliando: ogni ${FileUtils.formatNumber(vehicle.serviceIntervalKm)} km, prossimo a ${FileUtils.formatNumber(nextServiceKm)} km")
            // Each deadline appears only when it holds a non-blank date, so a vehicle without
            // deadlines shows just the name, odometer and service lines.
            listOf("Bollo" to vehicle.roadTaxDueDate, "Assicurazione" to vehicle.insuranceDueDate, "Revisione" to vehicle.inspectionDueDate)
                .forEach { (label, date) -> if (!date.isNullOrBlank()) Text("$label: ${FileUtils.formatDateItalian(date)}") }
            // The buttons only forward to the caller's callbacks, and the card changes no state
            // itself.
            Row {
                TextButton(onClick = onUpdateKm) { Text("Km") }
                TextButton(onClick = onEdit) { Text("Modifica") }
                TextButton(onClick = onPayments) { Text("Pagamenti") }
                TextButton(onClick = onAddPayment) { Text("Aggiungi pagamento") }
                TextButton(onClick = onDelete) { Text("Elimina") }
            }
        }
    }
}

/** One payment of a vehicle, with its receipt, edit and delete actions. */
@Composable
fun paymentCardContent(
    payment: VehiclePayment,
    vehicle: Vehicle,
    receiptToView: MutableState<Pair<String, String>?>,
    paymentToEdit: MutableState<VehiclePayment?>,
    paymentToDelete: MutableState<VehiclePayment?>
) {
    Column(Modifier.padding(8.dp)) {
        Text("${payment.paymentType} • ${FileUtils.formatEuro(payment.amount)}", style = MaterialTheme.typography.titleSmall)
        // The km part is appended only when the payment has a reading, e.g. "… • 48200 km"; with a
        // null km the date stands alone.
        Text(FileUtils.formatDateItalian(payment.paymentDate) + (payment.km?.let { " • $it km" } ?: ""))
        payment.description?.let { Text(it) }
        Row {
            // The receipt button appears only when a receipt filename is stored. The edit and
            // delete buttons receive this payment together with the screen's paymentToEdit and
            // paymentToDelete holders.
            if (!payment.receiptFilename.isNullOrBlank()) TextButton(onClick = ViewReceiptAction(payment, vehicle, receiptToView)) { Text("Ricevuta") }
            TextButton(onClick = EditPaymentAction(payment, paymentToEdit)) { Text("Modifica pagamento") }
            TextButton(onClick = SelectPaymentToDeleteAction(payment, paymentToDelete)) { Text("Elimina pagamento") }
        }
    }
}

/**
 * Screen root: it holds all list and dialog state, wires the top bar actions and, after the
 * Scaffold, draws whichever dialogs have a non-null or true state. Each dialog checks only its own
 * holder, so more than one can be driven at the same time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehiclesScreen(onBack: () -> Unit, onBillsClick: () -> Unit, onAderClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }
    val syncEngine = remember { SyncEngine(context) }
    // The server address and port are read from settings once, when the screen first composes,
    // with defaults used when a setting is unset. A later change to those settings takes effect
    // only after the screen leaves composition and is shown again.
    val serverIp = remember { dbHelper.getSetting("server_ip", "server.example") }
    val serverPort = remember { dbHelper.getSetting("server_port", "443") }

    // In the holders below, a non-null Vehicle or VehiclePayment means the matching dialog is open
    // for it, and the is… flags disable a confirm button while its request runs.
    val vehicles = remember { mutableStateOf(emptyList<Vehicle>()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val vehicleToUpdateKm = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleToEdit = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleToDelete = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleForPayments = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleToAddPayment = remember { mutableStateOf<Vehicle?>(null) }
    val showAddVehicle = remember { mutableStateOf(false) }
    val isDeletingVehicle = remember { mutableStateOf(false) }
    val isUpdatingKm = remember { mutableStateOf(false) }
    val receiptToView = remember { mutableStateOf<Pair<String, String>?>(null) }
    val paymentToEdit = remember { mutableStateOf<VehiclePayment?>(null) }
    val paymentToDelete = remember { mutableStateOf<VehiclePayment?>(null) }
    val isDeletingPayment = remember { mutableStateOf(false) }
    val payments = remember { mutableStateOf(emptyList<VehiclePayment>()) }

    // Loads the list once, then suspends in collect for as long as the screen is composed, handing
    // every data-change signal to VehicleReloadCollector along with the same helper and state.
    LaunchedEffect(Unit) {
        reloadVehicles(dbHelper, vehicles)
        HomeAgentScheduler.onDataChanged.collect(VehicleReloadCollector(dbHelper, vehicles))
    }
    // Reloads the payments whenever the open vehicle changes or an edit or delete target is set or
    // cleared, so closing the edit form or the delete dialog refreshes the list. With no vehicle
    // open, nothing is read and the previous list stays in the state.
    LaunchedEffect(vehicleForPayments.value, paymentToEdit.value, paymentToDelete.value) {
        vehicleForPayments.value?.let { payments.value = dbHelper.getVehiclePayments(it.id) }
    }

    // The refresh button sets isRefreshing before it launches SyncVehiclesCoroutine, so the "in
    // progress" text appears at once. That coroutine receives the flag and the list state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Veicoli") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") } },
                actions = {
                    IconButton(onClick = {
                        isRefreshing.value = true
                        scope.launch { SyncVehiclesCoroutine(syncEngine, serverIp, serverPort, dbHelper, vehicles, isRefreshing).execute() }
                    }) { Icon(Icons.Default.Refresh, "Aggiorna") }
                    IconButton(onClick = onBillsClick) { Icon(Icons.Default.ElectricBolt, "Bollette") }
                    IconButton(onClick = onAderClick) { Icon(Icons.Default.AccountBalance, "AdER") }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header item holds the add button and the refresh text, so both scroll with the
            // list.
            item {
                TextButton(onClick = { showAddVehicle.value = true }) { Icon(Icons.Default.Add, null); Text("Nuovo veicolo") }
                if (isRefreshing.value) Text("Aggiornamento in corso…")
            }
            val list = vehicles.value
            // Rows are keyed by vehicle id, so a reload that reorders or removes vehicles keeps
            // each row's item state with its own vehicle. The ids must be unique, because
            // LazyColumn rejects duplicate keys.
            items(list.size, key = { list[it].id }) { index ->
                VehicleItemContent(list, vehicleToUpdateKm, vehicleToEdit, vehicleToDelete, vehicleForPayments, vehicleToAddPayment)(this, index)
            }
        }
    }

    // One form serves both adding and editing. A vehicle in vehicleToEdit opens it prefilled,
    // showAddVehicle opens it empty, and closing the form clears both.
    if (showAddVehicle.value || vehicleToEdit.value != null) {
        VehicleForm(vehicleToEdit.value, onDismiss = { showAddVehicle.value = false; vehicleToEdit.value = null }) { vehicle ->
            showAddVehicle.value = false
            vehicleToEdit.value = null
            // The local row is written as unsynced first, so the list shows the change at once
            // even when the server cannot be reached.
            dbHelper.insertOrUpdateVehicle(vehicle.copy(synced = false))
            reloadVehicles(dbHelper, vehicles)
            // Only after saveVehicle succeeds is the vehicle written again as the form returned
            // it, replacing the synced = false copy. On failure the exception is swallowed and the
            // unsynced row remains.
            scope.launch {
                runCatching { saveVehicle(syncEngine, serverIp, serverPort, vehicle) }
                    .onSuccess { dbHelper.insertOrUpdateVehicle(vehicle); reloadVehicles(dbHelper, vehicles) }
            }
        }
    }

    // Confirming removes the vehicle locally and refreshes the list before the server call. The
    // button stays disabled while isDeletingVehicle is true, and that flag and the dialog holder
    // are passed to deleteVehicle together with the vehicle.
    vehicleToDelete.value?.let { v ->
        AlertDialog(
            onDismissRequest = { vehicleToDelete.value = null },
            title = { Text("Eliminare ${v.name}?") },
            confirmButton = {
                TextButton(enabled = !isDeletingVehicle.value, onClick = {
                    isDeletingVehicle.value = true
                    dbHelper.deleteVehicle(v.id)
                    reloadVehicles(dbHelper, vehicles)
                    scope.launch { runCatching { deleteVehicle(syncEngine, serverIp, serverPort, v, isDeletingVehicle, vehicleToDelete) } }
                }) { Text("Conferma eliminazione") }
            },
            dismissButton = { TextButton(onClick = { vehicleToDelete.value = null }) { Text("Annulla") } }
        )
    }

    vehicleToUpdateKm.value?.let { v ->
        val km = remember(v) { mutableStateOf(v.currentOdometerKm.toString()) }
        AlertDialog(
            onDismissRequest = { vehicleToUpdateKm.value = null },
            title = { Text("Aggiorna chilometri") },
            text = { OutlinedTextField(km.value, { km.value = it }, label = { Text("Chilometri attuali") }) },
            confirmButton = {
                TextButton(enabled = !isUpdatingKm.value, onClick = {
                    val newKm = km.value.trim().toIntOrNull() ?: return@TextButton
                    isUpdatingKm.value = true
                    dbHelper.updateOdometer(v.id, newKm)
                    reloadVehicles(dbHelper, vehicles)
                    scope.launch { runCatching { updateVehicleOdometer(syncEngine, serverIp, serverPort, v, newKm, isUpdatingKm, vehicleToUpdateKm) } }
                }) { Text("Salva km") }
            },
            dismissButton = { TextButton(onClick = { vehicleToUpdateKm.value = null }) { Text("Annulla") } }
        )
    }

    // Shows the payments loaded by the effect keyed on vehicleForPayments. The inner list is
    // capped at 420 dp, so a long history scrolls inside the dialog.
    vehicleForPayments.value?.let { v ->
        AlertDialog(
            onDismissRequest = { vehicleForPayments.value = null },
            title = { Text("Pagamenti ${v.name}") },
            text = {
                val list = payments.value
                if (list.isEmpty()) Text("Nessun pagamento")
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keyed by payment id, like the vehicle rows.
                    items(list.size, key = { list[it].id }) { index ->
                        VehiclePaymentItemContent(list, v, receiptToView, paymentToEdit, paymentToDelete)(this, index)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vehicleForPayments.value = null }) { Text("Chiudi") } }
        )
    }

    // The new payment is stored unsynced. It takes the picked receipt's file name, or keeps its
    // own filename when nothing was picked. The copy handed to updateVehiclePayment carries the id
    // returned by the local insert.
    vehicleToAddPayment.value?.let { v ->
        PaymentForm(v, null, onDismiss = { vehicleToAddPayment.value = null }) { payment, receipt ->
            vehicleToAddPayment.value = null
            val saved = payment.copy(receiptFilename = receipt?.name ?: payment.receiptFilename, synced = false)
            val newId = dbHelper.insertVehiclePayment(saved)
            scope.launch { runCatching { updateVehiclePayment(syncEngine, serverIp, serverPort, saved.copy(id = newId), receipt) } }
        }
    }

    // Editing needs the payment's vehicle from the loaded list. If that vehicle is absent, no form
    // is drawn and paymentToEdit stays set.
    paymentToEdit.value?.let { p ->
        val v = vehicles.value.firstOrNull { it.id == p.vehicleId } ?: return@let
        PaymentForm(v, p, onDismiss = { paymentToEdit.value = null }) { updated, receipt ->
            val saved = updated.copy(receiptFilename = receipt?.name ?: updated.receiptFilename)
            // The edit is saved locally and the holder is cleared before the upload, which makes
            // the payments effect reload the list from the database.
            dbHelper.updateVehiclePayment(saved)
            paymentToEdit.value = null
            scope.launch { runCatching { updateVehiclePayment(syncEngine, serverIp, serverPort, saved, receipt) } }
        }
    }

    // Confirming deletes the payment locally at once and hands the payment, the busy flag and the
    // holder to DeletePaymentCoroutine. The payments list reloads from the database the next time
    // paymentToDelete changes.
    paymentToDelete.value?.let { p ->
        AlertDialog(
            onDismissRequest = { paymentToDelete.value = null },
            title = { Text("Eliminare il pagamento?") },
            text = { Text("${p.paymentType} • ${FileUtils.formatEuro(p.amount)}") },
            confirmButton = {
                TextButton(enabled = !isDeletingPayment.value, onClick = {
                    isDeletingPayment.value = true
                    dbHelper.deleteVehiclePayment(p.id)
                    scope.launch { runCatching { DeletePaymentCoroutine(syncEngine, serverIp, serverPort, p, isDeletingPayment, paymentToDelete).execute() } }
                }) { Text("Conferma eliminazione") }
            },
            dismissButton = { TextButton(onClick = { paymentToDelete.value = null }) { Text("Annulla") } }
        )
    }

    // The pair is destructured as the file name and the dialog title, and closing the viewer
    // clears the holder.
    receiptToView.value?.let { (filename, title) ->
        ReceiptViewerDialog(context, filename, title) { receiptToView.value = null }
    }
}

/** Name and plate are required; the deadlines are optional dates. */
@Composable
private fun VehicleForm(initial: Vehicle?, onDismiss: () -> Unit, onSave: (Vehicle) -> Unit) {
    // The fields are seeded from initial only on first composition. The form leaves composition
    // when it closes, so reopening it for another vehicle starts from that vehicle's values.
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val plate = remember { mutableStateOf(initial?.plate ?: "") }
    // A new vehicle starts at "0" km.
    val km = remember { mutableStateOf(initial?.currentOdometerKm?.toString() ?: "0") }
    val roadTax = remember { mutableStateOf(initial?.roadTaxDueDate ?: "") }
    val insurance = remember { mutableStateOf(initial?.insuranceDueDate ?: "") }
    val inspection = remember { mutableStateOf(initial?.inspectionDueDate ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    // Saving requires a non-blank name and plate; otherwise only the error line appears. On a
    // valid save the values are trimmed, the plate is uppercased (" ab123cd " becomes "AB123CD"),
    // a non-numeric km becomes 0 and blank deadlines become null. An edit keeps initial's id and
    // other fields through copy, while a new vehicle gets a random UUID id.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Nuovo veicolo" else "Modifica veicolo") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Nome veicolo") })
                OutlinedTextField(plate.value, { plate.value = it }, label = { Text("Targa") })
                OutlinedTextField(km.value, { km.value = it }, label = { Text("Km attuali") })
                OutlinedTextField(roadTax.value, { roadTax.value = it }, label = { Text("Scadenza bollo") })
                OutlinedTextField(insurance.value, { insurance.value = it }, label = { Text("Scadenza assicurazione") })
                OutlinedTextField(inspection.value, { inspection.value = it }, label = { Text("Scadenza revisione") })
                // Set only by a save attempted with a blank name or plate.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.value.isBlank() || plate.value.isBlank()) error.value = "Nome e targa sono obbligatori"
                else onSave((initial ?: Vehicle(id = UUID.randomUUID().toString(), name = "", plate = "")).copy(
                    name = name.value.trim(), plate = plate.value.trim().uppercase(),
                    currentOdometerKm = km.value.trim().toIntOrNull() ?: 0,
                    roadTaxDueDate = roadTax.value.trim().ifBlank { null },
                    insuranceDueDate = insurance.value.trim().ifBlank { null },
                    inspectionDueDate = inspection.value.trim().ifBlank { null }))
            }) { Text("Salva veicolo") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}

/** A payment (type, amount, date, km, notes) with an optional receipt picked from the device. */
@Composable
private fun PaymentForm(vehicle: Vehicle, initial: VehiclePayment?, onDismiss: () -> Unit, onSave: (VehiclePayment, File?) -> Unit) {
    val context = LocalContext.current
    // A new payment defaults to type "manutenzione" and to the date from FileUtils.todayDateIso,
    // while an edit starts from the payment's own values.
    val type = remember { mutableStateOf(initial?.paymentType ?: "manutenzione") }
    val amount = remember { mutableStateOf(initial?.amount?.toString() ?: "") }
    val date = remember { mutableStateOf(initial?.paymentDate ?: FileUtils.todayDateIso()) }
    val km = remember { mutableStateOf(initial?.km?.toString() ?: "") }
    val description = remember { mutableStateOf(initial?.description ?: "") }
    // The receipt starts empty even when editing, so an edit keeps the stored filename unless a
    // new file is picked.
    val receipt = remember { mutableStateOf<File?>(null) }
    // The picked document is copied by FileUtils.saveUriToInternalStorage, and that File is what
    // onSave receives. Cancelling the picker yields a null uri and leaves the current choice
    // unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) receipt.value = FileUtils.saveUriToInternalStorage(context, uri)
    }
    // On save, the amount accepts a comma decimal, e.g. "12,50" becomes 12.5, and an amount that
    // still fails to parse makes the button do nothing. A km that is not an integer becomes null,
    // blank notes become null, and a new payment starts from the given vehicle's id.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Nuovo pagamento ${vehicle.name}" else "Modifica pagamento") },
        text = {
            Column {
                OutlinedTextField(type.value, { type.value = it }, label = { Text("Tipo") })
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Importo pagamento") })
                OutlinedTextField(date.value, { date.value = it }, label = { Text("Data pagamento") })
                OutlinedTextField(km.value, { km.value = it }, label = { Text("Km") })
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Note") })
                // The picker offers PDFs and images only.
                TextButton(onClick = { picker.launch(arrayOf("application/pdf", "image/*")) }) {
                    Text(receipt.value?.name ?: "Allega ricevuta")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.value.replace(",", ".").toDoubleOrNull() ?: return@TextButton
                onSave((initial ?: VehiclePayment(vehicleId = vehicle.id, paymentType = "", amount = 0.0, paymentDate = "")).copy(
                    paymentType = type.value.trim(), amount = value, paymentDate = date.value.trim(),
                    km = km.value.trim().toIntOrNull(), description = description.value.trim().ifBlank { null }), receipt.value)
            }) { Text("Salva pagamento") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}
