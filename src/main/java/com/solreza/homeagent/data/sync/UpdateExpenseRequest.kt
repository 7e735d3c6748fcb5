/*
 * Sends a locally edited expense to the server as a multipart form POST and returns the expense as
 * the server stored it. The constructor takes the expense, an optional receipt file and the sync
 * engine, whose JSON instance and long-timeout HTTP client are the only parts of it used here.
 * invoke writes every field as a form part, adds items, attachment names and the file only when
 * present, then merges the server's reply back into a copy of the local expense. The private
 * JsonObject helpers at the end read the reply's fields, giving null when a key is missing or its
 * value does not parse.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ExpenseDetailItem
import com.solreza.homeagent.data.model.ExpenseItem
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal class UpdateExpenseRequest(
    private val expense: ExpenseItem,
    private val syncEngine: SyncEngine,
    private val receiptFile: File?
) {
    /**
     * Blocks on execute() inside the suspend function. An HTTP error status or a reply without an
     * "expense" object raises an exception rather than returning a failure Result.
     */
    suspend operator fun invoke(baseUrl: String): Result<ExpenseItem> {
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val detailsText = expense.details ?: expense.description
        // Prefers the server id over the local one: serverId 42 with id 7 sends "42", and a null
        // serverId sends "7".
        bodyBuilder.addFormDataPart("id", (expense.serverId ?: expense.id).toString())
        bodyBuilder.addFormDataPart("date", expense.date)
        bodyBuilder.addFormDataPart("type", expense.type)
        // The same value goes under two keys, "amount" and "total_amount", as the merchant does
        // under "merchant" and "business_name" below.
        bodyBuilder.addFormDataPart("amount", expense.amount.toString())
        bodyBuilder.addFormDataPart("total_amount", expense.amount.toString())
        // Null optional fields are sent as empty strings, so each of these parts is always present
        // in the form.
        bodyBuilder.addFormDataPart("category_id", expense.categoryId?.toString() ?: "")
        bodyBuilder.addFormDataPart("category_name", expense.categoryName ?: "")
        bodyBuilder.addFormDataPart("merchant", expense.merchant ?: "")
        bodyBuilder.addFormDataPart("business_name", expense.merchant ?: "")
        bodyBuilder.addFormDataPart("description", expense.description ?: "")
        bodyBuilder.addFormDataPart("details", expense.details ?: "")
        // Uses details, or description when details is null, and an empty string when both are
        // null.
        bodyBuilder.addFormDataPart("expense_details", detailsText ?: "")
        bodyBuilder.addFormDataPart("receipt_number", expense.receiptNumber ?: "")
        bodyBuilder.addFormDataPart(
            "payment_method",
            expense.paymentMethod.takeIf { it.isNotBlank() } ?: "Contanti"
        )
        bodyBuilder.addFormDataPart("sync_moneylover", if (expense.syncMoneylover) "true" else "false")
        bodyBuilder.addFormDataPart("drive_file_id", expense.driveFileId ?: "")
        bodyBuilder.addFormDataPart("drive_web_link", expense.driveWebLink ?: "")

        // Items are sent as a JSON array encoded with the engine's json, and the part is left out
        // entirely when the list is empty.
        if (expense.items.isNotEmpty()) {
            bodyBuilder.addFormDataPart(
                "items",
                syncEngine.json.encodeToString(ListSerializer(ExpenseDetailItem.serializer()), expense.items)
            )
        }
        if (expense.attachmentFilename != null) {
            bodyBuilder.addFormDataPart("attachment_filename", expense.attachmentFilename)
            bodyBuilder.addFormDataPart("receipt_filename", expense.attachmentFilename)
        }

        val file = receiptFile
        // A receipt whose file no longer exists on disk is skipped without error, and the rest of
        // the update is still sent.
        if (file != null && file.exists()) {
            bodyBuilder.addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        }

        val request = Request.Builder()
            .url("$baseUrl/api/expenses/update")
            .post(bodyBuilder.build())
            .build()

        // use() closes the response on both the success path and the exception paths.
        return syncEngine.longTimeoutClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}: ${response.message}")
            // A null body becomes an empty string, which fails to parse and so throws.
            val root = syncEngine.json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            val serverExpense = root["expense"]?.jsonObject ?: throw Exception("Spesa aggiornata non restituita")
            // Each field takes the server's value when it is present and parseable, otherwise the
            // local one. Within a field, earlier keys win: total_amount "12.5" beats amount 10,
            // giving 12.5. The local id, syncMoneylover and items are always kept, and the copy is
            // marked synced.
            Result.success(expense.copy(
                id = expense.id,
                serverId = serverExpense.long("id") ?: expense.serverId,
                date = serverExpense.string("date") ?: expense.date,
                type = serverExpense.string("type") ?: expense.type,
                amount = serverExpense.double("total_amount")
                    ?: serverExpense.double("amount")
                    ?: expense.amount,
                categoryId = serverExpense.long("category_id") ?: expense.categoryId,
                categoryName = serverExpense.string("category_name") ?: expense.categoryName,
                merchant = serverExpense.string("business_name")
                    ?: serverExpense.string("merchant")
                    ?: expense.merchant,
                description = serverExpense.string("expense_details")
                    ?: serverExpense.string("description")
                    ?: expense.description,
                details = serverExpense.string("expense_details")
                    ?: serverExpense.string("details")
                    ?: expense.details,
                receiptNumber = serverExpense.string("receipt_number") ?: expense.receiptNumber,
                paymentMethod = serverExpense.string("payment_method")
                    ?: serverExpense.string("paymentMethod")
                    ?: expense.paymentMethod,
                attachmentFilename = serverExpense.string("receipt_filename")
                    ?: serverExpense.string("attachment_filename")
                    ?: expense.attachmentFilename,
                driveFileId = serverExpense.string("drive_file_id") ?: expense.driveFileId,
                driveWebLink = serverExpense.string("drive_web_link") ?: expense.driveWebLink,
                syncMoneylover = expense.syncMoneylover,
                moneyloverTransId = serverExpense.string("moneylover_tx_id")
                    ?: serverExpense.string("moneylover_trans_id")
                    ?: expense.moneyloverTransId,
                items = expense.items,
                synced = true
            ))
        }
    }
}

/**
 * Returns null for a missing key or a JSON null, but jsonPrimitive throws if the value is an
 * object or an array.
 */
private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

/**
 * Returns null when the content is not a whole number, so "12.5" gives null.
 */
private fun JsonObject.long(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

private fun JsonObject.double(key: String): Double? = this[key]?.jsonPrimitive?.doubleOrNull
