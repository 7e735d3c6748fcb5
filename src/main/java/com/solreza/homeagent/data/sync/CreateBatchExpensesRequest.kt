/*
 * Sends a list of locally stored expenses to the server in one JSON POST and turns the reply into
 * ExpenseItem objects. Each expense becomes a JSON object, and the objects are wrapped under an
 * "expenses" key and sent on the engine's long-timeout client. The reply is parsed with the
 * engine's Json instance. A reply without success true ends the whole call with an exception,
 * while a single unreadable expense inside it is only skipped.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ExpenseDetailItem
import com.solreza.homeagent.data.model.ExpenseItem
import kotlin.io.use
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the engine, used only for its longTimeoutClient and json, and the expenses to send; each
 * invoke sends the whole list again as one request.
 */
internal class CreateBatchExpensesRequest(
    private val engine: SyncEngine,
    private val expenses: List<ExpenseItem>
) {
    /**
     * Returns the expenses as the server echoes them, in reply order, with id 0 and synced true,
     * so the caller must attach local ids itself; skipped reply entries can make the list shorter
     * than the one sent, so positions need not line up.
     */
    suspend operator fun invoke(baseUrl: String): Result<List<ExpenseItem>> {
        val expensesArray = buildJsonArray {
            expenses.forEach { exp ->
                add(buildJsonObject {
                    // Neither the local id nor serverId goes into the object; only the expense's
                    // own fields are sent.
                    put("date", exp.date)
                    put("type", exp.type)
                    put("amount", exp.amount)
                    // The amount goes under both keys; the reply is read from "total_amount" first
                    // and then "amount".
                    put("total_amount", exp.amount)
                    // A null category is sent as 0.
                    put("category_id", exp.categoryId ?: 0L)
                    put("category_name", exp.categoryName ?: "")
                    // The merchant is sent as both "business_name" and "merchant", and the reply
                    // is read back in that same order.
                    put("business_name", exp.merchant ?: "")
                    put("merchant", exp.merchant ?: "")
                    // Falls back to the description, then to an empty string.
                    put("expense_details", exp.details ?: exp.description ?: "")
                    put("receipt_number", exp.receiptNumber ?: "")
                    // A blank method is sent as "Contanti", the same default used when reading the
                    // reply.
                    put("payment_method", exp.paymentMethod.ifBlank { "Contanti" })
                    put("receipt_filename", exp.attachmentFilename ?: "")
                    // Sent as a JSON boolean, while the reply's "sync_moneylover" is read as an
                    // integer, where a missing or non-integer value counts as 1, i.e. true.
                    put("sync_moneylover", exp.syncMoneylover)
                    // The "items" key is omitted when there are no detail rows.
                    if (exp.items.isNotEmpty()) {
                        put("items", buildJsonArray {
                            exp.items.forEach { di ->
                                add(buildJsonObject {
                                    put("description", di.description)
                                    put("amount", di.amount)
                                })
                            }
                        })
                    }
                })
            }
        }

        // The body is one object, e.g. {"expenses":[{"date":...,"amount":12.5,...}]}; an empty
        // list still sends {"expenses":[]}.
        val bodyText = buildJsonObject {
            put("expenses", expensesArray)
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/expenses/batch")
            .post(bodyText.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // Blocking call that must run off the main thread. HTTP, parse and "success" failures are
        // thrown out of invoke, never returned as Result.failure, so callers must catch them.
        return engine.longTimeoutClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: ${response.message}")
            // A missing body becomes an empty string, which parseToJsonElement rejects, and a root
            // that is not an object makes jsonObject throw.
            val res   = response.body?.string().orEmpty()
            val root  = engine.json.parseToJsonElement(res).jsonObject
            
            // A missing or non-boolean "success" counts as failure, just like false.
            if (root["success"]?.jsonPrimitive?.booleanOrNull != true) {
                // The server's "error" text is the message when present, otherwise the fixed
                // fallback text.
                throw Exception(root["error"]?.jsonPrimitive?.contentOrNull ?: "Creazione batch fallita")
            }

            val items = mutableListOf<ExpenseItem>()
            // A missing "expenses" array still gives success with an empty list.
            root["expenses"]?.jsonArray?.forEach { elem ->
                try {
                    // A non-object entry or a field of the wrong JSON shape throws here or below
                    // and is caught at the loop's end, dropping only that entry.
                    val obj = elem.jsonObject
                    // "server_id" wins over "id" when both are present.
                    val remoteId = obj["server_id"]?.jsonPrimitive?.longOrNull ?: obj["id"]?.jsonPrimitive?.longOrNull

                    // Parsa expense_details items
                    val details = mutableListOf<ExpenseDetailItem>()
                    obj["items"]?.jsonArray?.forEach { di ->
                        try {
                            // An undecodable detail row is dropped without failing the expense.
                            details.add(engine.json.decodeFromJsonElement(ExpenseDetailItem.serializer(), di))
                        } catch (_: Exception) {}
                    }

                    // Each field tries the key sent above, then an alternate key, then a default:
                    // "SPESA" for the type, 0.0 for the amount, "Contanti" for the payment method;
                    // description and details both take "expense_details" first.
                    items.add(ExpenseItem(
                        id = 0,
                        serverId = remoteId,
                        date = obj["date"]?.jsonPrimitive?.contentOrNull ?: "",
                        type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "SPESA",
                        amount = obj["total_amount"]?.jsonPrimitive?.doubleOrNull ?: obj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        categoryId = obj["category_id"]?.jsonPrimitive?.longOrNull,
                        categoryName = obj["category_name"]?.jsonPrimitive?.contentOrNull,
                        merchant = obj["business_name"]?.jsonPrimitive?.contentOrNull ?: obj["merchant"]?.jsonPrimitive?.contentOrNull,
                        description = obj["expense_details"]?.jsonPrimitive?.contentOrNull ?: obj["description"]?.jsonPrimitive?.contentOrNull,
                        details = obj["expense_details"]?.jsonPrimitive?.contentOrNull ?: obj["details"]?.jsonPrimitive?.contentOrNull,
                        receiptNumber = obj["receipt_number"]?.jsonPrimitive?.contentOrNull,
                        paymentMethod = obj["payment_method"]?.jsonPrimitive?.contentOrNull ?: obj["paymentMethod"]?.jsonPrimitive?.contentOrNull ?: "Contanti",
                        attachmentFilename = obj["receipt_filename"]?.jsonPrimitive?.contentOrNull ?: obj["attachment_filename"]?.jsonPrimitive?.contentOrNull,
                        driveFileId = obj["drive_file_id"]?.jsonPrimitive?.contentOrNull,
                        driveWebLink = obj["drive_web_link"]?.jsonPrimitive?.contentOrNull,
                        syncMoneylover = (obj["sync_moneylover"]?.jsonPrimitive?.intOrNull ?: 1) == 1,
                        moneyloverTransId = obj["moneylover_tx_id"]?.jsonPrimitive?.contentOrNull ?: obj["moneylover_trans_id"]?.jsonPrimitive?.contentOrNull,
                        items = details,
                        synced = true
                    ))
                } catch (e: Exception) { e.printStackTrace() }
            }
            // Reached only when success is true, so invoke never returns a failure; every error
            // leaves it as an exception.
            Result.success(items)
        }
    }
}
