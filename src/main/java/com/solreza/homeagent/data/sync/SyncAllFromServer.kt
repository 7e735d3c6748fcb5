/*
 * Pulls the server's full data set into the local database after first pushing pending offline
 * changes, as one long suspend extension on SyncEngine that uses its client, json parser and
 * dbHelper. Control runs through a fixed series of blocking HTTP GETs: service credentials and
 * settings, bills, vehicles with their payments, recurring payments, ADER cartelle and installment
 * plans, expense categories, expenses, and then missing attachments. Each response is parsed field
 * by field, with defaults for absent values, and is written through dbHelper with synced set to
 * true. Afterwards the local database is deduplicated, the sync time is stored, and counts for
 * bills, vehicles, cartelle and installments are returned.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The steps run one after another and share no state except the counters. The settings, recurring,
 * category, expense and attachment steps sit inside try blocks, so their failures are only printed
 * or ignored. The bills, vehicles and ADER steps have no try, so an exception there propagates out
 * of the function instead of producing a Result.
 */
suspend fun SyncEngine.syncAllFromServer(baseUrl: String): Result<SyncSummary> {
    // This runs before any download, so local changes go to the server before server data is
    // written over local rows and before the id-based pruning below. Its return value is not used.
    pushOfflineChanges(baseUrl)
    try {
        // Credentials and model settings come first. The whole block sits in a try whose catch
        // does nothing, so an unreachable endpoint or a malformed body never stops the data sync.
        val request = Request.Builder()
            .url("$baseUrl/api/admin/google_token")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val json = json.parseToJsonElement(body).jsonObject
                val tokenObj = json["token"]?.jsonObject
                val cid = tokenObj?.get("client_id")?.jsonPrimitive?.contentOrNull
                val csec = tokenObj?.get("client_secret")?.jsonPrimitive?.contentOrNull
                val ref = tokenObj?.get("refresh_token")?.jsonPrimitive?.contentOrNull
                val q = json["query"]?.jsonPrimitive?.contentOrNull
                val account = tokenObj?.get("account")?.jsonPrimitive?.contentOrNull
                // Client id, secret and refresh token must all be non-blank before anything is
                // saved. Account and query are passed along even when they are null.
                if (!cid.isNullOrBlank() && !csec.isNullOrBlank() && !ref.isNullOrBlank()) {
                    dbHelper.saveGoogleOAuthCredentials(cid, csec, ref, account, q)
                }
                val geminiKey = json["gemini_api_key"]?.jsonPrimitive?.contentOrNull
                val geminiModel = json["gemini_model"]?.jsonPrimitive?.contentOrNull
                // Key and model are stored independently and only when non-blank, so a missing or
                // empty value leaves any previously stored setting in place.
                if (!geminiKey.isNullOrBlank()) {
                    dbHelper.setSetting("gemini_api_key", geminiKey)
                }
                if (!geminiModel.isNullOrBlank()) {
                    dbHelper.setSetting("gemini_model", geminiModel)
                }
            }
        }
    } catch (e: Exception) {
        // Errors here are ignored
    }

    // 1. Download Bills
    var bCount = 0
    // No try surrounds this step. A network or parse exception here leaves the function, which
    // skips every later step and the sync timestamp.
    val request1 = Request.Builder()
        .url("$baseUrl/api/bills?status=all")
        .build()
    client.newCall(request1).execute().use { response ->
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            val json = json.parseToJsonElement(body).jsonObject
            // A missing bills key yields an empty array. Nothing is then written, and because
            // serverIds stays empty, nothing is deleted either.
            val billsArr = json["bills"]?.jsonArray ?: JsonArray(emptyList())
            
            // This collects the server ids seen in this response. They are used afterwards to
            // prune local bills that the server no longer returns.
            val serverIds = mutableSetOf<Long>()
            for (el in billsArr) {
                val obj = el.jsonObject
                val serverId = obj["id"]?.jsonPrimitive?.longOrNull
                // A bill without an id is still stored and counted, but its id is not added to
                // serverIds.
                if (serverId != null) {
                    serverIds.add(serverId)
                }
                // The local id is 0 and the server's id goes in serverId. Whether this creates or
                // replaces a row is decided by insertOrUpdateBill. receiptFilename prefers
                // receipt_pdf_filename and falls back to receipt_filename.
                val bill = Bill(
                    id = 0,
                    serverId = serverId,
                    provider = obj["provider"]?.jsonPrimitive?.contentOrNull ?: "Sconosciuto",
                    serviceType = obj["service_type"]?.jsonPrimitive?.contentOrNull ?: "utenza",
                    referencePeriod = obj["reference_period"]?.jsonPrimitive?.contentOrNull,
                    amount = obj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    dueDate = obj["due_date"]?.jsonPrimitive?.contentOrNull ?: "",
                    consumptionDetails = obj["consumption_details"]?.jsonPrimitive?.contentOrNull,
                    invoiceNumber = obj["invoice_number"]?.jsonPrimitive?.contentOrNull,
                    pdfFilename = obj["pdf_filename"]?.jsonPrimitive?.contentOrNull,
                    receiptFilename = obj["receipt_pdf_filename"]?.jsonPrimitive?.contentOrNull ?: obj["receipt_filename"]?.jsonPrimitive?.contentOrNull,
                    isPaid = obj["is_paid"]?.jsonPrimitive?.booleanOrNull ?: false,
                    paymentDate = obj["payment_date"]?.jsonPrimitive?.contentOrNull,
                    synced = true
                )
                dbHelper.insertOrUpdateBill(bill)
                // This counts every array element, including bills that had no id.
                bCount++
            }
            // Pruning runs only when at least one id came back, so an empty list from the server
            // never triggers a deletion. For example, if ids 4 and 9 arrive, the set {4, 9} is
            // handed to deleteBillsNotInServerIds.
            if (serverIds.isNotEmpty()) {
                dbHelper.deleteBillsNotInServerIds(serverIds)
            }
        }
    }

    // 2. Download Vehicles and Payments
    var vCount = 0
    val request2 = Request.Builder()
        .url("$baseUrl/api/vehicles")
        .build()
    client.newCall(request2).execute().use { response ->
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            // This endpoint returns a bare JSON array, unlike the other endpoints, whose lists sit
            // under a key. A body that is an object throws here.
            val vehiclesArr = json.parseToJsonElement(body).jsonArray
            
            for (el in vehiclesArr) {
                val obj = el.jsonObject
                // Vehicle ids are strings. An entry without one is skipped entirely, along with
                // its payments, and is not counted.
                val vId = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                // Absent numeric fields fall back to fixed defaults, which are non-zero for the
                // service intervals, the inspection amount and the service estimate. Vehicles
                // missing from the server are never deleted locally.
                val vehicle = Vehicle(
                    id = vId,
                    name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Veicolo",
                    plate = obj["plate"]?.jsonPrimitive?.contentOrNull ?: "",
                    currentOdometerKm = obj["current_odometer_km"]?.jsonPrimitive?.intOrNull ?: 0,
                    lastServiceKm = obj["last_service_km"]?.jsonPrimitive?.intOrNull ?: 0,
                    serviceIntervalKm = obj["service_interval_km"]?.jsonPrimitive?.intOrNull ?: 15000,
                    lastServiceDate = obj["last_service_date"]?.jsonPrimitive?.contentOrNull,
                    serviceIntervalMonths = obj["service_interval_months"]?.jsonPrimitive?.intOrNull ?: 12,
                    roadTaxDueDate = obj["road_tax_due_date"]?.jsonPrimitive?.contentOrNull,
                    insuranceDueDate = obj["insurance_due_date"]?.jsonPrimitive?.contentOrNull,
                    inspectionDueDate = obj["inspection_due_date"]?.jsonPrimitive?.contentOrNull,
                    roadTaxAmount = obj["road_tax_amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    insuranceAmount = obj["insurance_amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    inspectionAmount = obj["inspection_amount"]?.jsonPrimitive?.doubleOrNull ?: 79.02,
                    serviceEstimatedAmount = obj["service_estimated_amount"]?.jsonPrimitive?.doubleOrNull ?: 250.0,
                    synced = true
                )
                dbHelper.insertOrUpdateVehicle(vehicle)
                vCount++
                val paymentsArr = obj["payments"]?.jsonArray
                if (paymentsArr != null) {
                    for (pel in paymentsArr) {
                        val pObj = pel.jsonObject
                         val parsedReceipt = pObj["receipt_pdf_filename"]?.jsonPrimitive?.contentOrNull
                         val parsedSid = pObj["id"]?.jsonPrimitive?.longOrNull
                         
                        // description takes notes first and falls back to description. The
                        // server's payment id is kept in serverId when present.
                        val p = VehiclePayment(
                            serverId = parsedSid,
                            vehicleId = vId,
                            paymentType = pObj["payment_type"]?.jsonPrimitive?.contentOrNull ?: "manutenzione",
                            amount = pObj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                            paymentDate = pObj["payment_date"]?.jsonPrimitive?.contentOrNull ?: "",
                            km = pObj["km"]?.jsonPrimitive?.intOrNull,
                            description = pObj["notes"]?.jsonPrimitive?.contentOrNull ?: pObj["description"]?.jsonPrimitive?.contentOrNull,
                            receiptFilename = parsedReceipt,
                            synced = true
                        )
                        // This uses insertVehiclePayment rather than an insert-or-update call.
                        // Payments are not counted in the summary.
                        dbHelper.insertVehiclePayment(p)
                    }
                }
            }
        }
    }

    // 3. Download Recurring Payments
    try {
        // This step has its own try, so a failure here is printed and the sync moves on to the
        // ADER step.
        val request3 = Request.Builder()
            .url("$baseUrl/api/bills/recurring")
            .build()
        client.newCall(request3).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val json = json.parseToJsonElement(body).jsonObject
                val recurringArr = json["recurring_payments"]?.jsonArray ?: JsonArray(emptyList())
                
                val serverIds = mutableSetOf<Long>()
                for (el in recurringArr) {
                    val obj = el.jsonObject
                    // Unlike bills, an entry without an id is skipped entirely. Every stored
                    // recurring payment therefore has its server id in serverIds.
                    val serverId = obj["id"]?.jsonPrimitive?.longOrNull ?: continue
                    serverIds.add(serverId)
                    // is_active is read as an integer flag, and a missing value defaults to 1,
                    // meaning active.
                    val rec = RecurringPayment(
                        id = 0,
                        serverId = serverId,
                        name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Spesa Ricorrente",
                        serviceType = obj["service_type"]?.jsonPrimitive?.contentOrNull ?: "rateizzazione",
                        amount = obj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        firstDueDate = obj["first_due_date"]?.jsonPrimitive?.contentOrNull ?: "",
                        description = obj["description"]?.jsonPrimitive?.contentOrNull,
                        frequency = obj["frequency"]?.jsonPrimitive?.contentOrNull ?: "monthly",
                        endType = obj["end_type"]?.jsonPrimitive?.contentOrNull ?: "none",
                        totalOccurrences = obj["total_occurrences"]?.jsonPrimitive?.intOrNull,
                        currentOccurrence = obj["current_occurrence"]?.jsonPrimitive?.intOrNull ?: 0,
                        endDate = obj["end_date"]?.jsonPrimitive?.contentOrNull,
                        isActive = (obj["is_active"]?.jsonPrimitive?.intOrNull ?: 1) == 1,
                        synced = true
                    )
                    dbHelper.insertOrUpdateRecurringPayment(rec)
                }
                
                // Same rule as for bills: pruning happens only when the server returned at least
                // one id.
                if (serverIds.isNotEmpty()) {
                    dbHelper.deleteRecurringNotInServerIds(serverIds)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // 3. Download ADER Cartelle and Rates
    var cCount = 0
    var rCount = 0
    // No try here either. cCount and rCount reach the summary only if this step and all the later
    // untried steps complete.
    val request4 = Request.Builder()
        .url("$baseUrl/api/ader/status")
        .build()
    client.newCall(request4).execute().use { response ->
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            val json = json.parseToJsonElement(body).jsonObject
            
            // 3a. Cartelle da saldare (supporta sia singola che plurale)
            val cartelleDaSaldareList = mutableListOf<JsonObject>()
            // The server may send a single object under cartella_da_saldare, an array under
            // cartelle_da_saldare, or both. All of them are gathered into one list, and the `is`
            // checks skip values of any other type instead of throwing.
            val cartellaDaSaldare = json["cartella_da_saldare"]
            if (cartellaDaSaldare is JsonObject) {
                cartelleDaSaldareList.add(cartellaDaSaldare)
            }
            val cartelleDaSaldareArr = json["cartelle_da_saldare"]
            if (cartelleDaSaldareArr is JsonArray) {
                for (cel in cartelleDaSaldareArr) {
                    if (cel is JsonObject) {
                        cartelleDaSaldareList.add(cel)
                    }
                }
            }
            for (cObj in cartelleDaSaldareList) {
                // The identifier is doc_id, or cartella_id if that is absent. With neither, the
                // entry is skipped and not counted.
                val cId = cObj["doc_id"]?.jsonPrimitive?.contentOrNull ?: cObj["cartella_id"]?.jsonPrimitive?.contentOrNull ?: continue
                // stato is fixed by the section the entry came from and is not read from the JSON.
                // Creditor and amount take the English key first and fall back to the Italian one.
                val cartella = CartellaAder(
                    cartellaId = cId,
                    descrizione = cObj["descrizione"]?.jsonPrimitive?.contentOrNull ?: "Cartella da saldare",
                    ente = cObj["creditor"]?.jsonPrimitive?.contentOrNull ?: cObj["ente"]?.jsonPrimitive?.contentOrNull ?: "Regione Calabria",
                    importoTotale = cObj["amount"]?.jsonPrimitive?.doubleOrNull ?: cObj["importo_totale"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    stato = "DA_SALDARE",
                    dueDate = cObj["due_date"]?.jsonPrimitive?.contentOrNull,
                    pagopaNoticeCode = cObj["pagopa_notice_code"]?.jsonPrimitive?.contentOrNull,
                    pdfFilename = cObj["pdf_filename"]?.jsonPrimitive?.contentOrNull,
                    ricevutaFilename = cObj["receipt_pdf_filename"]?.jsonPrimitive?.contentOrNull ?: cObj["ricevuta_filename"]?.jsonPrimitive?.contentOrNull,
                    synced = true
                )
                dbHelper.insertOrUpdateCartella(cartella)
                cCount++
            }
            
            // 3b. Cartelle saldate
            val cartelleSaldateArr = json["cartelle_saldate"]?.jsonArray ?: JsonArray(emptyList())
            // Here jsonArray is called directly, so a cartelle_saldate value that is present but
            // not an array throws. This differs from the tolerant type checks in 3a.
            for (cel in cartelleSaldateArr) {
                val cObj = cel.jsonObject
                val cId = cObj["doc_id"]?.jsonPrimitive?.contentOrNull ?: cObj["cartella_id"]?.jsonPrimitive?.contentOrNull ?: continue
                // The mapping is the same as in 3a, except that stato is SALDATA and the fallback
                // description and ente differ.
                val cartella = CartellaAder(
                    cartellaId = cId,
                    descrizione = cObj["descrizione"]?.jsonPrimitive?.contentOrNull ?: "Cartella saldata",
                    ente = cObj["creditor"]?.jsonPrimitive?.contentOrNull ?: cObj["ente"]?.jsonPrimitive?.contentOrNull ?: "Agenzia Entrate Riscossione",
                    importoTotale = cObj["amount"]?.jsonPrimitive?.doubleOrNull ?: cObj["importo_totale"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    stato = "SALDATA",
                    dueDate = cObj["due_date"]?.jsonPrimitive?.contentOrNull,
                    pagopaNoticeCode = cObj["pagopa_notice_code"]?.jsonPrimitive?.contentOrNull,
                    pdfFilename = cObj["pdf_filename"]?.jsonPrimitive?.contentOrNull,
                    ricevutaFilename = cObj["receipt_pdf_filename"]?.jsonPrimitive?.contentOrNull ?: cObj["ricevuta_filename"]?.jsonPrimitive?.contentOrNull,
                    synced = true
                )
                dbHelper.insertOrUpdateCartella(cartella)
                cCount++
            }
            
            // 3c. Piani rateizzazioni (piani con contenuto rate)
            val pianiArr = json["piani_rateizzazioni"]?.jsonArray ?: JsonArray(emptyList())
            for (piEl in pianiArr) {
                val piObj = piEl.jsonObject
                val rateArr = piObj["rate"]?.jsonArray ?: JsonArray(emptyList())
                // Installments are linked to a parent id: doc_id if present, else "Piano_" plus
                // protocollo, else Piano_ADER. A plan with protocollo 123 and no doc_id gives
                // Piano_123.
                val parentCartellaId = piObj["doc_id"]?.jsonPrimitive?.contentOrNull ?: ("Piano_" + (piObj["protocollo"]?.jsonPrimitive?.contentOrNull ?: "ADER"))
                // totale_rate wins when present. Without it, the count is the number of rate
                // entries received, so 3 entries give 3.
                val totalRateCount = piObj["totale_rate"]?.jsonPrimitive?.intOrNull ?: rateArr.size
                
                for (rElement in rateArr) {
                    val rObj = rElement.jsonObject
                    // The installment number comes from numero_rata, then installment_number, else
                    // 1. Amount, due date, status, payment date and receipt follow the same order:
                    // Italian key first, then English.
                    val installNum = rObj["numero_rata"]?.jsonPrimitive?.intOrNull ?: rObj["installment_number"]?.jsonPrimitive?.intOrNull ?: 1
                    val amount = rObj["importo"]?.jsonPrimitive?.doubleOrNull ?: rObj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val dueDate = rObj["data_scadenza"]?.jsonPrimitive?.contentOrNull ?: rObj["due_date"]?.jsonPrimitive?.contentOrNull ?: ""
                    
                    val statusStr = rObj["stato"]?.jsonPrimitive?.contentOrNull ?: rObj["status"]?.jsonPrimitive?.contentOrNull ?: "DA_SALDARE"
                    // The comparison ignores case, so PAID, paid or Saldata all become SALDATA.
                    // Any other value, or a missing status, becomes DA_SALDARE.
                    val normalizedStatus = if (statusStr.equals("PAID", true) || statusStr.equals("SALDATA", true)) "SALDATA" else "DA_SALDARE"
                    
                    val paymentDate = rObj["data_pagamento"]?.jsonPrimitive?.contentOrNull ?: rObj["payment_date"]?.jsonPrimitive?.contentOrNull
                    val pagopaNoticeCode = rObj["pagopa_notice_code"]?.jsonPrimitive?.contentOrNull
                    val receiptFilename = rObj["receipt_pdf_filename"]?.jsonPrimitive?.contentOrNull ?: rObj["ricevuta_filename"]?.jsonPrimitive?.contentOrNull
                    
                    val rata = RataAder(
                        cartellaId = parentCartellaId,
                        numeroRata = installNum,
                        totaleRate = totalRateCount,
                        dataScadenza = dueDate,
                        importo = amount,
                        stato = normalizedStatus,
                        dataPagamento = paymentDate,
                        pagopaNoticeCode = pagopaNoticeCode,
                        ricevutaFilename = receiptFilename,
                        synced = true
                    )
                    // Every installment is counted in rCount, whether paid or not.
                    dbHelper.insertOrUpdateRata(rata)
                    rCount++
                }
            }
        }
    }

    // 4. Fetch Expense Categories
    try {
        // Categories are pulled before expenses because step 5 maps the server's category ids onto
        // the local rows written here. A failure is printed and the sync continues.
        val catRequest = Request.Builder()
            .url("$baseUrl/api/expenses/categories")
            .build()
        client.newCall(catRequest).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val catJson = json.parseToJsonElement(body).jsonObject
                val categoriesArray = catJson["categories"]?.jsonArray ?: JsonArray(emptyList())
                for (el in categoriesArray) {
                    val obj = el.jsonObject
                    // is_default is an integer flag where only 1 means true. A missing value means
                    // the category is not a default.
                    val cat = ExpenseCategory(
                        id = 0,
                        serverId = obj["id"]?.jsonPrimitive?.longOrNull,
                        name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Altro",
                        icon = obj["icon"]?.jsonPrimitive?.contentOrNull ?: "receipt",
                        color = obj["color"]?.jsonPrimitive?.contentOrNull ?: "#3B82F6",
                        isDefault = (obj["is_default"]?.jsonPrimitive?.intOrNull ?: 0) == 1,
                        synced = true
                    )
                    dbHelper.insertOrUpdateExpenseCategory(cat)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // 5. Fetch Generic Expenses
    try {
        // The query asks for at most 500 expenses. Nothing here fetches further pages, and no
        // local expense is pruned.
        val expRequest = Request.Builder()
            .url("$baseUrl/api/expenses?limit=500")
            .build()
        client.newCall(expRequest).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val expJson = json.parseToJsonElement(body).jsonObject
                val expensesArray = expJson["expenses"]?.jsonArray ?: JsonArray(emptyList())
                // The server's category_id is its own id: stored as the local category that has it
                // as server_id (step 4 has just pulled them), or none, keeping category_name.
                val localCategoryIds = dbHelper.getExpenseCategories().filter { it.serverId != null }.associate { it.serverId to it.id }
                for (el in expensesArray) {
                    val obj = el.jsonObject
                    // Both description and details prefer expense_details, so when it is present
                    // they hold the same text. Amount prefers total_amount, merchant prefers
                    // business_name, and a missing sync_moneylover defaults to 1, meaning true.
                    val exp = ExpenseItem(
                        id = 0,
                        serverId = obj["id"]?.jsonPrimitive?.longOrNull,
                        date = obj["date"]?.jsonPrimitive?.contentOrNull ?: "",
                        type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "SPESA",
                        amount = obj["total_amount"]?.jsonPrimitive?.doubleOrNull ?: obj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        categoryId = obj["category_id"]?.jsonPrimitive?.longOrNull?.let { localCategoryIds[it] },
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
                        synced = true
                    )
                    // Expenses are stored without being counted in the summary.
                    dbHelper.insertOrUpdateExpense(exp)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // 6. Download missing attachments locally from server
    try {
        // This runs after all records are stored. A failure is printed and does not prevent
        // deduplication or the timestamp.
        downloadMissingAttachments(baseUrl)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Pulizia automatica dei doppioni / duplicati nel database locale
    dbHelper.deduplicateDatabase()

    // The deduplication above runs outside any try. The timestamp is day-first and uses the
    // device's default time zone. The same string is stored as last_sync_time and returned in the
    // summary.
    val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN).format(Date())
    dbHelper.setSetting("last_sync_time", dateStr)

    // This line is reached only when no exception escaped, so the result is always a success. The
    // counts passed, in order, are bills, vehicles, cartelle from both sections, and installments.
    return Result.success(SyncSummary(bCount, vCount, cCount, rCount, dateStr))
}
