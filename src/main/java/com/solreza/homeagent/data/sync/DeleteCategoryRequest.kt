package com.solreza.homeagent.data.sync

import okhttp3.Request

/** Deletes a single category via `DELETE /api/expenses/categories/{id}`. Returns whether the server confirmed the deletion wrapped in [Result]. */
internal class DeleteCategoryRequest(private val categoryId: Long, private val engine: SyncEngine) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        val request = Request.Builder()
            .url("$baseUrl/api/expenses/categories/$categoryId")
            .delete()
            .build()

        // A non-2xx status yields success(false), not a failure. Only a thrown transport error
        // escapes.
        return engine.client.newCall(request).execute().use { resp ->
            Result.success(resp.isSuccessful)
        }
    }
}
