package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.ui.screens.bills.setRefreshing
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.sync.SyncEngine

// Sincronizza col server e, a prescindere dall'esito, ricarica
// cartelle e rate dal DB e spegne lo spinner.
suspend fun syncAndReload(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    dbHelper: AppDatabaseHelper,
    cartelleState: MutableState<List<CartellaAder>>,
    rateState: MutableState<List<RataAder>>,
    isRefreshingState: MutableState<Boolean>
) {
    // Any sync exception is swallowed so the reload and spinner reset still run; the lists then
    // show whatever the DB already holds.
    try { engine.syncAll(serverIp, serverPort) } catch (_: Exception) { }
    reload(dbHelper, cartelleState, rateState)
    setRefreshing(isRefreshingState, false)
}
