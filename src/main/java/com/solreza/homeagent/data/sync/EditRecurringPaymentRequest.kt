/*
 * Turns a recurring payment into a JSON object and POSTs it to the recurring bills edit endpoint,
 * returning whether the response status was successful.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.RecurringPayment
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun editRecurringPaymentRequest(base: String, payment: RecurringPayment, engine: SyncEngine): Result<Boolean> {
    val body = buildJsonObject {
        // The server id is sent when present, otherwise the local id; for example, a serverId of
        // null with id 7 sends 7.
        put("id", payment.serverId ?: payment.id)
        put("name", payment.name)
        put("service_type", payment.serviceType)
        put("amount", payment.amount)
        put("first_due_date", payment.firstDueDate)
        // Optional fields are left out of the body when null rather than sent as JSON null.
        payment.description?.let { put("description", it) }
        put("frequency", payment.frequency)
        put("end_type", payment.endType)
        payment.totalOccurrences?.let { put("total_occurrences", it) }
        payment.endDate?.let { put("end_date", it) }
    }.toString().toRequestBody("application/json".toMediaType())

    val request = Request.Builder()
        .url("$base/api/bills/recurring/edit")
        .post(body)
        .build()

    // Any status outside the success range gives Result.success(false), not a failure.
    engine.client.newCall(request).execute().use { response ->
        return Result.success(response.isSuccessful)
    }
}
