/*
 * Adapts dashboard reloading to a flow: each emitted Unit signal reloads data through refreshData
 * into the shared summary state.
 */
package com.solreza.homeagent.ui.screens.dashboard

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.DashboardSummary

import kotlinx.coroutines.flow.FlowCollector

internal class DashboardRefreshCollector(
    private val dbHelper: AppDatabaseHelper,
    private val summary: MutableState<DashboardSummary>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { refreshData(dbHelper, summary) }
}
