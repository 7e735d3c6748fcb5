/*
 * Turns a local ExpenseItem into a multipart form, posts it to /api/expenses, and rebuilds an
 * ExpenseItem from the "expense" object in the reply. Several values go out under two field names
 * (amount and total_amount, merchant and business_name, and the attachment filename), and a
 * receipt photo is added only when one exists on disk. When reading the reply, each field tries
 * the server's names in a fixed order and falls back to the local value. The returned item has
 * local id 0 and synced = true, and it carries the server id and Money Lover id.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ExpenseDetailItem
import com.solreza.homeagent.data.model.ExpenseItem
import java.io.File
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Invia la spesa a /api/expenses come multipart, con l'eventuale foto dello
 * scontrino. Restituisce la spesa aggiornata con i campi restituiti dal server
 * (id, driveFileId, moneyloverTransId).
 */
internal suspend fun SyncEngine.createExpenseOnServer(
    baseUrl: String,
    exp: ExpenseItem,
    receiptPhoto: File?
): Result<ExpenseItem> {
    // Null optional fields are sent as empty strings rather than left out, so every text part is
    // always present in the form.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        addFormDataPart("date", exp.date)
        addFormDataPart("type", exp.type)
        addFormDataPart("amount", exp.amount.toString())
        addFormDataPart("total_amount", exp.amount.toString())
        addFormDataPart("category_id", exp.categoryId?.toString() ?: "")
        addFormDataPart("category_name", exp.categoryName ?: "")
        addFormDataPart("merchant", exp.merchant ?: "")
        addFormDataPart("business_name", exp.merchant ?: "")
        addFormDataPart("description", exp.description ?: "")
        addFormDataPart("details", exp.details ?: "")
        // This falls back to description when details is null: details null and description
        // "Pranzo" sends "Pranzo", and if both are null it sends "".
        addFormDataPart("expense_details", exp.details ?: exp.description ?: "")
        addFormDataPart("receipt_number", exp.receiptNumber ?: "")
        // A null or blank method, such as "  ", is sent as "Contanti".
        addFormDataPart("payment_method", exp.paymentMethod?.takeIf { it.isNotBlank() } ?: "Contanti")
        // The Boolean is sent as the text "true" or "false".
        addFormDataPart("sync_moneylover", exp.syncMoneylover.toString())
        addFormDataPart("drive_file_id", exp.driveFileId ?: "")
        addFormDataPart("drive_web_link", exp.driveWebLink ?: "")
        // Le righe di dettaglio viaggiano come array JSON in un unico campo.
        if (exp.items.isNotEmpty()) {
            // This part is added only when the list has items, so an empty list leaves the "items"
            // field out entirely.
            addFormDataPart(
                "items",
                json.encodeToString(kotlinx.serialization.builtins.ListSerializer(ExpenseDetailItem.serializer()), exp.items)
            )
        }
        // A null filename leaves out both fields. Otherwise the same name goes under both keys.
        exp.attachmentFilename?.let {
            addFormDataPart("attachment_filename", it)
            addFormDataPart("receipt_filename", it)
        }
        // A photo path that does not exist is skipped without error. Any photo sent uses the part
        // name "file", the file's own name, and a generic octet-stream type.
        if (receiptPhoto != null && receiptPhoto.exists()) {
            addFormDataPart("file", receiptPhoto.name, receiptPhoto.asRequestBody("application/octet-stream".toMediaType()))
        }
    }.build()

    val request = Request.Builder().url("$baseUrl/api/expenses").post(body).build()
    // A non-success status throws with the code and message instead of returning a failed Result.
    // The use block closes the response in either case.
    return longTimeoutClient.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}: ${resp.message}")
        // A missing body becomes an empty string, which fails JSON parsing and throws.
        val text = resp.body?.string() ?: ""
        // A missing "expense" key throws "Spesa non restituita". A value that is not an object
        // throws from jsonObject.
        val spesa = json.parseToJsonElement(text).jsonObject["expense"]?.jsonObject
            ?: throw Exception("Spesa non restituita")
        // serverId is null when "id" is absent or not an integer. In the mapping that follows,
        // description prefers expense_details, so both description and details take it when
        // present. moneyloverTransId has no local fallback, and syncMoneylover and items are
        // always copied from the local item.
        val serverId = spesa["id"]?.jsonPrimitive?.longOrNull
        // I campi assenti nella risposta ricadono sui valori locali.
        Result.success(
            ExpenseItem(
                0L,
                serverId = serverId,
                date = spesa["date"]?.jsonPrimitive?.contentOrNull ?: exp.date,
                type = spesa["type"]?.jsonPrimitive?.contentOrNull ?: exp.type,
                amount = spesa["total_amount"]?.jsonPrimitive?.doubleOrNull
                    ?: spesa["amount"]?.jsonPrimitive?.doubleOrNull ?: exp.amount,
                categoryId = spesa["category_id"]?.jsonPrimitive?.longOrNull ?: exp.categoryId,
                categoryName = spesa["category_name"]?.jsonPrimitive?.contentOrNull ?: exp.categoryName,
                merchant = spesa["business_name"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["merchant"]?.jsonPrimitive?.contentOrNull ?: exp.merchant,
                description = spesa["expense_details"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["description"]?.jsonPrimitive?.contentOrNull ?: exp.description,
                details = spesa["expense_details"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["details"]?.jsonPrimitive?.contentOrNull ?: exp.details,
                receiptNumber = spesa["receipt_number"]?.jsonPrimitive?.contentOrNull ?: exp.receiptNumber,
                paymentMethod = spesa["payment_method"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["paymentMethod"]?.jsonPrimitive?.contentOrNull ?: exp.paymentMethod,
                attachmentFilename = spesa["receipt_filename"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["attachment_filename"]?.jsonPrimitive?.contentOrNull ?: exp.attachmentFilename,
                driveFileId = spesa["drive_file_id"]?.jsonPrimitive?.contentOrNull ?: exp.driveFileId,
                driveWebLink = spesa["drive_web_link"]?.jsonPrimitive?.contentOrNull ?: exp.driveWebLink,
                syncMoneylover = exp.syncMoneylover,
                moneyloverTransId = spesa["moneylover_tx_id"]?.jsonPrimitive?.contentOrNull
                    ?: spesa["moneylover_trans_id"]?.jsonPrimitive?.contentOrNull,
                items = exp.items,
                synced = true
            )
        )
    }
}
