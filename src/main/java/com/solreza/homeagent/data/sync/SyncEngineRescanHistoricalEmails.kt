/*
 * Asks the backend at the receiver base URL to rescan past emails for bills over the given number
 * of days, and returns a fixed Italian confirmation text on success.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun String.rescanHistoricalEmails(engine: SyncEngine, days: Int): Result<String> {
    val body = buildJsonObject {
        put("days", days)
    }.toString().toRequestBody("application/json".toMediaType())
    
    val request = Request.Builder()
        .url("$this/api/bills/rescan")
        .post(body)
        .build()
        
    // Any non-2xx status becomes a failure that carries the code and reason phrase, while an I/O
    // error from execute is thrown rather than wrapped.
    return engine.client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            Result.success("Scansione storica email avviata con successo!")
        } else {
            Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
        }
    }
}
