/*
 * Talks to the backend over HTTP for the app: each public suspend method takes a host and port,
 * and executeWithFallback turns them into a base URL, moves to the IO dispatcher and runs a
 * request helper with it. Most helpers are separate request classes or extension functions that
 * receive this engine for its OkHttp clients and Json instance, while the vehicle, AdER and PDF
 * uploads post through postForSuccess here. pushOfflineChanges and downloadMissingAttachments take
 * a base URL that is already built and bring the AppDatabaseHelper tables and the files under
 * filesDir/receipts in line with the server. The three clients come from one builder and differ
 * only in timeouts.
 */
package com.solreza.homeagent.data.sync

import android.content.Context
import android.os.Build
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import com.solreza.homeagent.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app's client of the Home Agent backend. Every public call takes the server host and port
 * from the settings, runs on the IO dispatcher and hands on to the request helpers of this package.
 */
class SyncEngine(context: Context) {
    /**
     * Only the application context is kept, so the engine holds no reference to the context it was
     * built with; it supplies filesDir.
     */
    private val appContext = context.applicationContext
    /**
     * Obtained through AppDatabaseHelper.getInstance; the offline push and the attachment download
     * read and write through it.
     */
    val dbHelper: AppDatabaseHelper = AppDatabaseHelper.getInstance(appContext)

    /**
     * The default client: 15 s to connect and 30 s to read; postForSuccess uses it unless another
     * client is passed.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * newBuilder keeps the base client's connection pool and dispatcher and only cuts the timeouts
     * to 3 s and 5 s.
     */
    val fastCheckClient: OkHttpClient = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    /**
     * Keeps the 15 s connect timeout but allows 180 s for reads and writes; batch and update
     * requests, the bill PDF upload and attachment downloads use it.
     */
    val longTimeoutClient: OkHttpClient = client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    // The server sends more fields than the models hold, and some as null.
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    /**
     * Builds the base URL and runs [block] on it. A host on the local network is reached over
     * http, any other over https; when the connection itself fails, the other scheme is tried once,
     * and when that fails too the first failure is the result.
     */
    suspend fun <T> executeWithFallback(ipOrHost: String, port: String, block: suspend (String) -> Result<T>): Result<T> =
        withContext(Dispatchers.IO) {
            val host = ipOrHost.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
            val primary = if (FileUtils.isLocalHost(host)) "http" else "https"
            val fallback = if (primary == "http") "https" else "http"
            // A blank port leaves the scheme's default port; otherwise "host.lan" and " 8080 "
            // give "host.lan:8080".
            val hostPort = if (port.isBlank()) host else "$host:${port.trim()}"
            try {
                block("$primary://$hostPort")
            } catch (e: IOException) {
                try {
                    block("$fallback://$hostPort")
                } catch (ignored: IOException) {
                    // The first scheme's error is reported and the second one's is dropped.
                    Result.failure(e)
                }
            }
        }

    suspend fun syncAll(ipOrHost: String, port: String): Result<SyncSummary> =
        executeWithFallback(ipOrHost, port) { syncAllFromServer(it) }

    /** Never throws: an unreachable server or any error is false. */
    suspend fun testConnection(ipOrHost: String, port: String): Boolean = try {
        // The check's Boolean is wrapped in a success, and a failure on both schemes becomes false
        // through getOrDefault.
        executeWithFallback(ipOrHost, port) { Result.success(TestConnectionCheck(this)(it)) }.getOrDefault(false)
    } catch (e: Exception) {
        // Catches whatever executeWithFallback lets through, i.e. any exception that is not an
        // IOException.
        false
    }

    suspend fun rescanHistoricalEmails(serverIp: String, port: String, days: Int): Result<String> =
        executeWithFallback(serverIp, port) { it.rescanHistoricalEmails(this, days) }

    suspend fun updateAdminSetting(ipOrHost: String, port: String, key: String, value: Boolean): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { UpdateAdminSettingCall(this, key, value)(it) }

    suspend fun triggerTestNotification(ipOrHost: String, port: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { TriggerTestNotificationCall(this)(it) }

    suspend fun testDrive(ipOrHost: String, port: String): Result<String> =
        executeWithFallback(ipOrHost, port) { TestDriveCall(this)(it) }

    suspend fun migrateDrive(ipOrHost: String, port: String): Result<String> =
        executeWithFallback(ipOrHost, port) { migrateDrive(it) }

    suspend fun logoutUser(ipOrHost: String, port: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { logoutUser(it) }

    suspend fun loginWithGoogleToken(
        ipOrHost: String, port: String, email: String, name: String,
        refreshToken: String, accessToken: String, clientId: String, clientSecret: String
    ): Result<String> = executeWithFallback(ipOrHost, port) {
        loginWithGoogleToken(it, email, name, refreshToken, accessToken, clientId, clientSecret)
    }

    suspend fun saveMoneyLoverCredentials(ipOrHost: String, port: String, email: String, password: String, wallet: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { it.saveMoneyLoverCredentials(this, email, password, wallet) }

    suspend fun syncAllExpenses(ipOrHost: String, port: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { it.syncAllExpenses(this) }

    suspend fun syncAllTasks(ipOrHost: String, port: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { it.syncAllTasks(this) }

    suspend fun registerFcmDevice(ipOrHost: String, port: String, token: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { it.registerFcmDevice(this, token, "${Build.MANUFACTURER} ${Build.MODEL}") }

    suspend fun createManualBill(ipOrHost: String, port: String, bill: Bill): Result<Long> =
        executeWithFallback(ipOrHost, port) { createManualBillOnServer(it, bill) }

    suspend fun deleteBill(ipOrHost: String, port: String, serverId: Long?, provider: String, dueDate: String, amount: Double): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { DeleteBillRequest(this, serverId, provider, dueDate, amount)(it) }

    suspend fun createRecurringPayment(ipOrHost: String, port: String, payment: RecurringPayment): Result<Long> =
        executeWithFallback(ipOrHost, port) { CreateRecurringPaymentRequest(this, payment)(it) }

    suspend fun editRecurringPayment(ipOrHost: String, port: String, payment: RecurringPayment): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { editRecurringPaymentRequest(it, payment, this) }

    suspend fun deleteRecurringPayment(ipOrHost: String, port: String, planId: Long): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { DeleteRecurringPaymentRequest(this, planId)(it) }

    suspend fun toggleRecurringPayment(ipOrHost: String, port: String, planId: Long): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { ToggleRecurringPaymentCall(this, planId)(it) }

    suspend fun createExpense(ipOrHost: String, port: String, expense: ExpenseItem, receipt: File?): Result<ExpenseItem> =
        executeWithFallback(ipOrHost, port) { createExpenseOnServer(it, expense, receipt) }

    suspend fun updateExpense(ipOrHost: String, port: String, expense: ExpenseItem, receipt: File?): Result<ExpenseItem> =
        executeWithFallback(ipOrHost, port) { UpdateExpenseRequest(expense, this, receipt)(it) }

    suspend fun createCategory(ipOrHost: String, port: String, name: String, color: String, icon: String): Result<ExpenseCategory> =
        executeWithFallback(ipOrHost, port) { sendCategory(it, name, color, icon) }

    suspend fun saveVehicle(ipOrHost: String, port: String, vehicle: Vehicle): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { it.saveVehicle(this, vehicle) }

    suspend fun deleteVehicle(ipOrHost: String, port: String, vehicleId: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { DeleteVehicleRequest(this, vehicleId)(it) }

    suspend fun updateOdometer(ipOrHost: String, port: String, vehicleId: String, km: Int): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { UpdateOdometerRequest(this, vehicleId, km)(it) }

    suspend fun deleteVehiclePayment(ipOrHost: String, port: String, paymentId: Long): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { deleteVehiclePaymentRequest(it, paymentId, this) }

    /** Sends the edited payment by its server id (the local id while it has none). */
    suspend fun updateVehiclePayment(ipOrHost: String, port: String, payment: VehiclePayment): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { postVehiclePayment(it, payment) }

    private fun postVehiclePayment(baseUrl: String, payment: VehiclePayment): Result<Boolean> {
        val body = buildJsonObject {
            // The server id is used when present, otherwise the local id; km and description are
            // left out of the JSON when null rather than sent as null.
            put("id", payment.serverId ?: payment.id)
            put("vehicle_id", payment.vehicleId)
            put("payment_type", payment.paymentType)
            put("amount", payment.amount)
            put("payment_date", payment.paymentDate)
            payment.km?.let { put("km", it) }
            payment.description?.let { put("description", it) }
        }.toString()
        // Only the HTTP status counts; a successful reply body is not read, so no new server id
        // comes back from here.
        return postForSuccess(baseUrl, "/api/vehicles/payments/update", body.toRequestBody("application/json".toMediaType()))
    }

    suspend fun uploadVehicleReceipt(ipOrHost: String, port: String, paymentId: Long, receipt: File): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { postVehicleReceipt(it, paymentId, receipt) }

    /**
     * The receipt goes as the "file" part next to a "payment_id" field, on the default client.
     */
    private fun postVehicleReceipt(baseUrl: String, paymentId: Long, receipt: File) =
        postForSuccess(baseUrl, "/api/vehicles/payments/upload-receipt", multipart(receipt, "payment_id" to paymentId.toString()))

    /** Uploads a PDF (an AdER statement or a bill) for the server to read. */
    suspend fun uploadBillPdf(ipOrHost: String, port: String, pdf: File): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { postForSuccess(it, "/api/bills/upload", multipart(pdf), longTimeoutClient) }

    suspend fun uploadAderReceipt(ipOrHost: String, port: String, cartellaId: String, numeroRata: Int, receipt: File, paymentDate: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { postAderReceipt(it, cartellaId, numeroRata, receipt, paymentDate) }

    /**
     * The cartella id, instalment number and payment date go as form fields beside the receipt
     * file.
     */
    private fun postAderReceipt(baseUrl: String, cartellaId: String, numeroRata: Int, receipt: File, paymentDate: String) =
        postForSuccess(baseUrl, "/api/ader/upload-receipt", multipart(receipt,
            "cartella_id" to cartellaId, "numero_rata" to numeroRata.toString(), "payment_date" to paymentDate))

    suspend fun uploadCartellaReceipt(ipOrHost: String, port: String, cartellaId: String, receipt: File, paymentDate: String): Result<Boolean> =
        executeWithFallback(ipOrHost, port) { postCartellaReceipt(it, cartellaId, receipt, paymentDate) }

    private fun postCartellaReceipt(baseUrl: String, cartellaId: String, receipt: File, paymentDate: String) =
        postForSuccess(baseUrl, "/api/ader/cartella/upload-receipt", multipart(receipt,
            "cartella_id" to cartellaId, "payment_date" to paymentDate))

    /**
     * Text fields are added in the order given and the file last, always under the part name
     * "file" and typed application/octet-stream whatever it holds.
     */
    private fun multipart(file: File, vararg fields: Pair<String, String>) =
        MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        }.build()

    // A non-2xx reply is a failure carrying the status and the body.
    private fun postForSuccess(baseUrl: String, path: String, body: okhttp3.RequestBody, http: OkHttpClient = client): Result<Boolean> {
        val request = Request.Builder().url("$baseUrl$path").post(body).build()
        // execute blocks the thread, so callers reach it through executeWithFallback on the IO
        // dispatcher; an IOException leaves this method and triggers the scheme fallback, and the
        // body is read only for the failure message.
        return http.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) Result.success(true)
            else Result.failure(Exception("HTTP ${resp.code}: ${resp.body?.string().orEmpty()}"))
        }
    }

    /**
     * Takes a finished base URL and does no scheme fallback or dispatcher switch itself;
     * exceptions from the request reach the caller.
     */
    suspend fun sendBatchExpenses(baseUrl: String, expenses: List<ExpenseItem>): Result<List<ExpenseItem>> =
        CreateBatchExpensesRequest(this, expenses)(baseUrl)

    /**
     * Sends what was changed while the server was unreachable: the pending bill deletions, then
     * the rows stored with synced = 0 (bills, recurring plans, vehicles, vehicle payments with
     * their receipt, expenses, and the AdER instalments and cartelle paid with a receipt, whose
     * receipt is uploaded again from files/receipts; a cartella keeps no payment date, so today's
     * is sent). Each row that the server takes is marked synced, with the server id it was given;
     * a row that fails stays unsynced for the next run.
     */
    suspend fun pushOfflineChanges(baseUrl: String) {
        // Pending deletions go first; one that fails or throws keeps its pending row and is tried
        // again next run.
        for (p in dbHelper.getPendingDeletedBills()) {
            runCatching { DeleteBillRequest(this, p.serverId, p.provider, p.dueDate, p.amount)(baseUrl) }
                .onSuccess { if (it.isSuccess) dbHelper.removePendingDeletedBill(p.id) }
        }
        // A bill without a server id is created; one with a server id that is paid is marked paid
        // on the server, with an empty date when none is stored; one with a server id that is not
        // paid is marked synced without a request.
        for (b in dbHelper.getAllBills().filter { !it.synced }) {
            runCatching {
                val serverId = b.serverId ?: createManualBillOnServer(baseUrl, b).getOrThrow()
                if (b.serverId != null && b.isPaid) markBillAsPaid(baseUrl, serverId, b.paymentDate ?: "").getOrThrow()
                // The stored server id makes a later run edit this bill instead of creating it
                // again.
                dbHelper.insertOrUpdateBill(b.copy(serverId = serverId, synced = true))
            }.onFailure { it.printStackTrace() }
        }
        // Plans without a server id are created, others are sent as edits and keep their id;
        // getOrThrow turns a failed Result into an exception caught by runCatching, so the row
        // stays unsynced.
        for (p in dbHelper.getAllRecurringPayments().filter { !it.synced }) {
            runCatching {
                val serverId = if (p.serverId == null) CreateRecurringPaymentRequest(this, p)(baseUrl).getOrThrow()
                else p.serverId.also { editRecurringPaymentRequest(baseUrl, p, this).getOrThrow() }
                dbHelper.insertOrUpdateRecurringPayment(p.copy(serverId = serverId, synced = true))
            }.onFailure { it.printStackTrace() }
        }
        for (v in dbHelper.getAllVehicles().filter { !it.synced }) {
            runCatching {
                // A false reply from saveVehicle leaves the vehicle unsynced without logging
                // anything.
                if (baseUrl.saveVehicle(this, v).getOrThrow()) dbHelper.insertOrUpdateVehicle(v.copy(synced = true))
            }.onFailure { it.printStackTrace() }
        }
        val receipts = File(appContext.filesDir, "receipts")
        // Payments are collected vehicle by vehicle, so only payments of vehicles that
        // getAllVehicles returns are pushed.
        for (p in dbHelper.getAllVehicles().flatMap { dbHelper.getVehiclePayments(it.id) }.filter { !it.synced }) {
            runCatching {
                postVehiclePayment(baseUrl, p).getOrThrow()
                // The receipt is uploaded under the same server-or-local id only when its file
                // exists; a missing file does not stop the payment being marked synced.
                p.receiptFilename?.let { File(receipts, it) }?.takeIf { it.exists() }
                    ?.let { postVehicleReceipt(baseUrl, p.serverId ?: p.id, it).getOrThrow() }
                // serverId stays as it was, since postVehiclePayment returns only a Boolean.
                dbHelper.insertOrUpdateVehiclePayment(p.copy(synced = true))
            }.onFailure { it.printStackTrace() }
        }
        // Only instalments in state "SALDATA" that name a receipt file are sent, which is what
        // lets the !! below hold.
        for (r in dbHelper.getAllRate().filter { !it.synced && it.stato == "SALDATA" && it.ricevutaFilename != null }) {
            runCatching {
                // A missing payment date becomes today's date from FileUtils.todayDateIso.
                postAderReceipt(baseUrl, r.cartellaId, r.numeroRata, File(receipts, r.ricevutaFilename!!), r.dataPagamento ?: FileUtils.todayDateIso()).getOrThrow()
                dbHelper.insertOrUpdateRata(r.copy(synced = true))
            }.onFailure { it.printStackTrace() }
        }
        // Same filter as the instalments: unsynced "SALDATA" rows with a receipt file name.
        for (c in dbHelper.getAllCartelle().filter { !it.synced && it.stato == "SALDATA" && it.ricevutaFilename != null }) {
            runCatching {
                postCartellaReceipt(baseUrl, c.cartellaId, File(receipts, c.ricevutaFilename!!), FileUtils.todayDateIso()).getOrThrow()
                dbHelper.insertOrUpdateCartella(c.copy(synced = true))
            }.onFailure { it.printStackTrace() }
        }
        // Only ids are read and each row is loaded afterwards, so the cursor is closed before any
        // network call; generateSequence ends at the first moveToNext that returns false.
        val unsyncedExpenseIds = dbHelper.readableDatabase.rawQuery("SELECT id FROM expenses WHERE synced = 0", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
        for (id in unsyncedExpenseIds) {
            // An expense deleted since the query gives null and is skipped.
            val e = dbHelper.getExpenseById(id) ?: continue
            runCatching {
                val receipt = e.attachmentFilename?.let { File(File(appContext.filesDir, "receipts"), it) }
                // Without a server id the expense is created, otherwise updated; both return the
                // server's version of it.
                val sent = if (e.serverId == null) createExpenseOnServer(baseUrl, e, receipt).getOrThrow()
                else UpdateExpenseRequest(e, this, receipt)(baseUrl).getOrThrow()
                // The server's fields replace the stored ones while the local id is kept, so the
                // same row is overwritten instead of a new one inserted.
                dbHelper.insertOrUpdateExpense(sent.copy(id = e.id, synced = true))
            }.onFailure { it.printStackTrace() }
        }
    }

    /**
     * Fetches every attachment that the database names (bill PDFs and receipts, expense and
     * vehicle receipts, AdER receipts) and that is missing under filesDir/receipts.
     */
    suspend fun downloadMissingAttachments(baseUrl: String) {
        // mkdirs ensures the folder exists before any file is written into it.
        val dir = File(appContext.filesDir, "receipts").apply { mkdirs() }
        // UNION removes duplicates across the six columns, so a name used by several rows is
        // fetched once; a NULL column comes back as an empty string.
        val names = dbHelper.readableDatabase.rawQuery("""
            SELECT pdf_filename FROM bills UNION SELECT receipt_filename FROM bills
            UNION SELECT attachment_filename FROM expenses UNION SELECT receipt_filename FROM vehicle_payments
            UNION SELECT ricevuta_filename FROM ader_rate UNION SELECT ricevuta_filename FROM ader_cartelle
        """.trimIndent(), null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) ?: "" else null }.toList() }
        // Blank names and names containing '/' are skipped, so each target is one name directly
        // inside the receipts folder.
        for (name in names.filter { it.isNotBlank() && !it.contains('/') }) {
            val target = File(dir, name)
            // A file that exists with zero length counts as missing and is fetched again.
            if (target.exists() && target.length() > 0) continue
            // The stored name goes into the path as it is; this GET runs on the long-timeout
            // client with no scheme fallback.
            val request = Request.Builder().url("$baseUrl/api/files/$name").build()
            try {
                // A non-2xx reply leaves the file absent without any report; a successful body is
                // streamed straight into the target file.
                longTimeoutClient.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.byteStream()?.use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            } catch (e: IOException) {
                // A network error skips only this file, and the loop goes on with the next name.
                e.printStackTrace()
            }
        }
    }
}
