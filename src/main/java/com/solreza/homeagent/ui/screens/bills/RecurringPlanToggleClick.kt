/*
 * Switch callback: it toggles the plan in the local database and reloads the shown list. For a
 * plan with a server id, it then launches the server toggle on the given scope.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecurringPlanToggleClick(
    private val dbHelper: AppDatabaseHelper,
    private val plan: RecurringPayment,
    private val scope: CoroutineScope,
    private val plans: MutableState<List<RecurringPayment>>,
    private val syncEngine: SyncEngine,
    private val serverIp: String,
    private val serverPort: String
) : (Boolean) -> Unit {
    /**
     * checked is not used, since only plan.id reaches the database. The local reload runs before
     * the server call is launched and does not wait for it.
     */
    override fun invoke(checked: Boolean) {
        dbHelper.toggleRecurringPayment(plan.id)
        reloadRecurringPlans(dbHelper, plans)
        // The server knows the plan by its server id; one without it is sent whole at the next sync.
        plan.serverId?.let { sid ->
            scope.launch {
                syncEngine.toggleRecurringPayment(serverIp, serverPort, sid)
            }
        }
    }
}
