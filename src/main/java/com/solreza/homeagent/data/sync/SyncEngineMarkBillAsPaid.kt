/*
 * Reports a bill as paid by posting its server id and payment date as JSON to the bills endpoint.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncEngine.markBillAsPaid(baseUrl: String, billServerId: Long, paymentDate: String): Result<Boolean> {
    val requestJson = buildJsonObject {
        put("id", billServerId)
        put("payment_date", paymentDate)
    }.toString()
    val payUrl = "$baseUrl/api/bills/pay"
    val request = Request.Builder().url(payUrl).post(requestJson.toRequestBody("application/json".toMediaType())).build()
    client.newCall(request).execute().use { response ->
        return Result.success(response.isSuccessful)
    }
}
