/*
 * Adapts a Unit flow into list reloads: each emitted signal rereads the bills from the database
 * into the shared Compose state.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import kotlinx.coroutines.flow.FlowCollector

internal class BillsReloadCollector(
    private val dbHelper: AppDatabaseHelper,
    private val allBills: MutableState<List<Bill>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = reloadBills(dbHelper, allBills)
}
