package com.solreza.homeagent.data.sync

import okhttp3.Request

/**
 * Deletes a single expense via `DELETE /api/expenses/{id}`. Returns whether the server confirmed the deletion wrapped in [Result].
 */
internal class DeleteExpenseRequest(private val expenseId: Long, private val engine: SyncEngine) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        val request = Request.Builder()
            .url("$baseUrl/api/expenses/$expenseId")
            .delete()
            .build()

        // A server rejection comes back as success(false), so callers must check the value, not
        // just the Result.
        return engine.client.newCall(request).execute().use { resp ->
            Result.success(resp.isSuccessful)
        }
    }
}
