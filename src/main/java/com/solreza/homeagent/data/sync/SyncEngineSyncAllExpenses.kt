/*
 * Triggers a server-side sync of all expenses by posting an empty JSON object, and reports
 * success(true) only for a 2xx reply.
 */
package com.solreza.homeagent.data.sync

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun String.syncAllExpenses(engine: SyncEngine): Result<Boolean> {
    val request = Request.Builder()
        .url("$this/api/moneylover/sync-all")
        .post("{}".toRequestBody("application/json".toMediaType()))
        .build()
    return engine.client.newCall(request).execute().use { Result.success(it.isSuccessful) }
}
