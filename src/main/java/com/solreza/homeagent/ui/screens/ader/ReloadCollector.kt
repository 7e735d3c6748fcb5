/*
 * Turns each emission of a Unit flow into a reload of both lists, holding the database helper and
 * the two Compose states that reload fills.
 */
package com.solreza.homeagent.ui.screens.ader

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import kotlinx.coroutines.flow.FlowCollector

// FlowCollector che ad ogni emissione ricarica cartelle e rate dal DB.
class ReloadCollector(
    private val dbHelper: AppDatabaseHelper,
    private val cartelleState: MutableState<List<CartellaAder>>,
    private val rateState: MutableState<List<RataAder>>,
) : FlowCollector<Unit> {
    /**
     * The value carries no data: only the fact of an emission matters, and emit returns only after
     * reload does.
     */
    override suspend fun emit(value: Unit) {
        reload(dbHelper, cartelleState, rateState)
    }
}
