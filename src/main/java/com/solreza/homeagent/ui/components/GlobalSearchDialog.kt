/*
 * Builds the search dialog: a text field above one scrolling list of matching bills, vehicles,
 * vehicle payments, AdER cartelle, AdER rate and expenses. Every change to query reruns
 * dbHelper.globalSearch during composition, and a changed result in turn reloads the vehicle
 * id-to-name map. The LazyColumn adds a header row only for kinds that have matches, and it gives
 * each row a key that starts with its kind. The public Search*Item functions turn one record into
 * a clickable two-line row through SearchRow, with FileUtils formatting amounts and dates.
 */
package com.solreza.homeagent.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.util.FileUtils

/**
 * Padding comes after clickable in the modifier chain, so the touch area includes the 6dp above
 * and below the text.
 */
@Composable
private fun SearchRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun SearchBillItem(bill: Bill, onClick: () -> Unit) =
    SearchRow("${bill.provider} • ${FileUtils.formatEuro(bill.amount)}", "Bolletta • scadenza ${FileUtils.formatDateItalian(bill.dueDate)}", onClick)

@Composable
fun SearchVehicleItem(vehicle: Vehicle, onClick: () -> Unit) =
    SearchRow(vehicle.name, "Veicolo • ${vehicle.plate}", onClick)

@Composable
fun SearchVehiclePaymentItem(payment: VehiclePayment, vehicleName: String, onClick: () -> Unit) =
    SearchRow("${payment.paymentType} • ${FileUtils.formatEuro(payment.amount)}", "Pagamento $vehicleName • ${FileUtils.formatDateItalian(payment.paymentDate)}", onClick)

@Composable
fun SearchCartellaItem(cartella: CartellaAder, onClick: () -> Unit) =
    SearchRow("${cartella.cartellaId} • ${FileUtils.formatEuro(cartella.importoTotale)}", "Cartella AdER • ${cartella.stato}", onClick)

/**
 * The title shows the instalment's position in the plan before the amount. For example, numeroRata
 * 3 and totaleRate 10 give "Rata 3/10".
 */
@Composable
fun SearchRataItem(rata: RataAder, onClick: () -> Unit) =
    SearchRow("Rata ${rata.numeroRata}/${rata.totaleRate} • ${FileUtils.formatEuro(rata.importo)}", "AdER ${rata.cartellaId} • ${FileUtils.formatDateItalian(rata.dataScadenza)}", onClick)

/**
 * The title uses the first non-null value among merchant, description and type. For example, a
 * null merchant and a description of "Cena" give "Cena • " followed by the amount. An empty
 * merchant is not null, so it is kept and leaves the name blank.
 */
@Composable
fun SearchExpenseItem(expense: ExpenseItem, onClick: () -> Unit) =
    SearchRow("${expense.merchant ?: expense.description ?: expense.type} • ${FileUtils.formatEuro(expense.amount)}", "Spesa • ${FileUtils.formatDateItalian(expense.date)}", onClick)

/** Searches everything the app holds; results come in one list, a section per kind. */
@Composable
fun GlobalSearchDialog(
    onDismiss: () -> Unit,
    onNavigateToBills: () -> Unit,
    onNavigateToVehicles: () -> Unit,
    onNavigateToAder: () -> Unit,
    onNavigateToExpenses: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one helper reference while the dialog stays in composition, instead of
    // calling getInstance on every recomposition.
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }
    var query by remember { mutableStateOf("") }
    // Because it is keyed on query, the search runs synchronously during composition, and only
    // when the text changes, not on every recomposition.
    val result = remember(query) { dbHelper.globalSearch(query) }
    // Keyed on result, which is compared with equals. It maps every vehicle's id to its name, not
    // only the vehicles in result.vehicles.
    val vehicleMap = remember(result) { dbHelper.getAllVehicles().associate { it.id to it.name } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cerca") },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, label = { Text("Cerca in bollette, veicoli, AdER, spese") }, singleLine = true)
                // The message needs at least two characters after trimming. " a " trims to "a",
                // which has length 1, so nothing is shown even when there are no results.
                if (query.trim().length >= 2 && result.totalResults == 0) Text("Nessun risultato")
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Adds a header only when its kind has matches. Its key, "h_" plus the title,
                    // stays distinct because every title is different.
                    fun section(title: String, size: Int) {
                        if (size > 0) item(key = "h_$title") { Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp)) }
                    }
                    section("Bollette", result.bills.size)
                    // Row keys start with a letter for their kind, so equal ids from different
                    // kinds do not clash: bill 5 becomes "b5" and vehicle 5 becomes "v5". Ids
                    // within one kind must still be unique, because LazyColumn rejects duplicate
                    // keys. Each row's content comes from a call that is given the list and the
                    // callback and is then invoked with the item scope and index.
                    items(result.bills.size, key = { "b" + result.bills[it].id }) { GlobalSearchDialogBillItemContent(result.bills, onNavigateToBills)(this, it) }
                    section("Veicoli", result.vehicles.size)
                    items(result.vehicles.size, key = { "v" + result.vehicles[it].id }) { GlobalSearchDialogVehicleItemContent(result.vehicles, onNavigateToVehicles)(this, it) }
                    section("Pagamenti veicoli", result.vehiclePayments.size)
                    items(result.vehiclePayments.size, key = { "p" + result.vehiclePayments[it].id }) { GlobalSearchDialogVehiclePaymentItemContent(result.vehiclePayments, vehicleMap, onNavigateToVehicles)(this, it) }
                    section("Cartelle AdER", result.cartelleAder.size)
                    // Cartelle are keyed by cartellaId rather than by id.
                    items(result.cartelleAder.size, key = { "c" + result.cartelleAder[it].cartellaId }) { GlobalSearchDialogCartellaItemContent(result.cartelleAder, onNavigateToAder)(this, it) }
                    section("Rate AdER", result.rateAder.size)
                    items(result.rateAder.size, key = { "r" + result.rateAder[it].id }) { GlobalSearchDialogRataItemContent(result.rateAder, onNavigateToAder)(this, it) }
                    section("Spese", result.expenses.size)
                    // Only the expense content also receives onDismiss.
                    items(result.expenses.size, key = { "e" + result.expenses[it].id }) { GlobalSearchDialogExpenseItemContent(result.expenses, onDismiss, onNavigateToExpenses)(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Chiudi") } }
    )
}
