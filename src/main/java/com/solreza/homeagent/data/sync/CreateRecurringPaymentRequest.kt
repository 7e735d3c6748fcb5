/*
 * Serializes a RecurringPayment into a JSON object, posts it through the engine's shared OkHttp
 * client, and turns the response into a Result holding the new plan id. Optional fields
 * (description, totalOccurrences, endDate) are left out of the body when null rather than sent as
 * JSON null. The call uses blocking `execute`, so the calling thread waits despite the suspend
 * modifier.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.RecurringPayment
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Creates a recurring payment plan via `POST /api/bills/manual`. Returns the server-assigned `recurring_id` wrapped in [Result]. */
internal class CreateRecurringPaymentRequest(private val engine: SyncEngine, private val payment: RecurringPayment) {
    suspend operator fun invoke(baseUrl: String): Result<Long> {
        val bodyJson = buildJsonObject {
            put("name", payment.name)
            put("service_type", payment.serviceType)
            put("amount", payment.amount)
            put("first_due_date", payment.firstDueDate)
            payment.description?.let { put("description", it) }
            put("frequency", payment.frequency)
            put("end_type", payment.endType)
            payment.totalOccurrences?.let { put("total_occurrences", it) }
            payment.endDate?.let { put("end_date", it) }
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/bills/manual")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        // `use` closes the response on both branches, which releases the connection back to the
        // client.
        return engine.client.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) {
                val responseBody = resp.body?.string() ?: ""
                // A 2xx body without a numeric recurring_id yields 0L rather than a failure; a
                // body that is empty or not a JSON object throws out of invoke instead.
                val recurringId = engine.json.parseToJsonElement(responseBody).jsonObject["recurring_id"]?.jsonPrimitive?.longOrNull ?: 0L
                Result.success(recurringId)
            } else {
                // Non-2xx statuses become a failure carrying code and reason phrase, and the error
                // body is never read.
                Result.failure(Exception("HTTP ${resp.code}: ${resp.message}"))
            }
        }
    }
}
