/*
 * Builds a JSON object from a Bill, posts it to /api/bills/manual, and returns the bill_id from
 * the reply, or 0 when the reply has none.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.Bill
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Bolletta manuale -> POST /api/bills/manual, restituisce l'ID (0 se assente nella risposta). */
internal suspend fun SyncEngine.createManualBillOnServer(baseUrl: String, b: Bill): Result<Long> {
    // The provider is sent as "name", and frequency is always "none". Description and payment_date
    // are left out when null rather than sent as null.
    val obj = buildJsonObject {
        put("name", b.provider)
        put("service_type", b.serviceType)
        put("amount", b.amount)
        put("due_date", b.dueDate)
        if (b.description != null) put("description", b.description)
        put("frequency", "none")
        put("is_paid", b.isPaid)
        if (b.paymentDate != null) put("payment_date", b.paymentDate)
    }
    val request = Request.Builder()
        .url("$baseUrl/api/bills/manual")
        .post(obj.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // This call uses client, not longTimeoutClient. A non-success status throws with only the
    // code.
    return client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val text = resp.body?.string() ?: ""
        // A bill_id that is absent, or not a whole number, gives 0.
        val id = json.parseToJsonElement(text).jsonObject["bill_id"]?.jsonPrimitive?.longOrNull ?: 0L
        Result.success(id)
    }
}
