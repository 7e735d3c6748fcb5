/*
 * Sends expenses as one batch on the IO dispatcher through executeWithFallback and
 * sendBatchExpenses, turning thrown exceptions into a failed Result.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ExpenseItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SyncEngine.createBatchExpenses(expenses: List<ExpenseItem>, ipOrHost: String, port: String): Result<List<ExpenseItem>> {
    return withContext(Dispatchers.IO) {
        try {
            // Unlike receipt analysis, an empty list succeeds here without sending a request.
            if (expenses.isEmpty()) return@withContext Result.success(emptyList())
            executeWithFallback(ipOrHost, port) { baseUrl -> sendBatchExpenses(baseUrl, expenses) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
