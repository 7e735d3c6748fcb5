/*
 * Scans a Gmail inbox on the device for bill emails and stores what it finds as bills.
 * getValidAccessToken keeps an access token in the object's two cache fields and refreshes it from
 * the stored OAuth credentials when it is missing or within a minute of expiry.
 * scanAndExtractBills gets that token and lists matching message ids. For each message not yet
 * processed, it fetches the full message, walks its MIME tree for PDF attachments, saves them and
 * extracts their text, then hands everything to AndroidBillParser. Results go through
 * AppDatabaseHelper, which also records handled messages so later scans skip them; newly stored
 * unpaid bills raise a notification.
 */
package com.solreza.homeagent.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.solreza.homeagent.R
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.LocalScanResult
import com.solreza.homeagent.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A singleton, so the token cache below is shared by every caller of this object within the
 * process.
 */
object AndroidGmailClient {
    /**
     * One client is reused for every Google request: 10 s to connect and 30 s per read, with calls
     * made blocking on the IO dispatcher.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets Google responses carrying extra fields decode without error.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Held only in memory, so the first call after a process restart always performs a refresh.
     */
    private var cachedAccessToken: String? = null
    /**
     * Epoch milliseconds at which cachedAccessToken stops being valid; the initial 0 forces a
     * refresh.
     */
    private var tokenExpiryTimestamp: Long = 0L

    /**
     * Returns a valid Google access token.
     * Calls Google OAuth refresh if the current token is null, expired, or close to expiring.
     */
    suspend fun getValidAccessToken(context: Context): String? = withContext(Dispatchers.IO) {
        // Captured before the network call, so the computed expiry counts from the request start
        // and errs slightly early.
        val currentTime = System.currentTimeMillis()
        
        // Return the cached token if it is valid and has >60 seconds left
        if (cachedAccessToken != null && currentTime < tokenExpiryTimestamp - 60000) {
            // For example, with expiry at 1,000,000 ms the token is reused until 940,000 ms; at
            // 950,000 ms a refresh happens.
            return@withContext cachedAccessToken
        }

        // Otherwise, refresh the token using the stored refresh token, client id, and client secret
        val db = AppDatabaseHelper.getInstance(context)
        // Without stored credentials this returns null and never contacts Google.
        val credentials = db.getGoogleOAuthCredentials() ?: return@withContext null

        val refreshUrl = "https://oauth2.googleapis.com/token"
        // A standard OAuth 2.0 refresh-token grant, sent as a form-encoded POST.
        val formBody = FormBody.Builder()
            .add("client_id", credentials.clientId)
            .add("client_secret", credentials.clientSecret)
            .add("refresh_token", credentials.refreshToken)
            .add("grant_type", "refresh_token")
            .build()

        val request = Request.Builder()
            .url(refreshUrl)
            .post(formBody)
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: ""
                // An empty body makes parseToJsonElement throw, which the catch below turns into
                // null.
                val json = jsonParser.parseToJsonElement(body).jsonObject
                val accessToken = json["access_token"]?.jsonPrimitive?.contentOrNull
                // A missing expires_in is taken as one hour; with 3599 the expiry becomes
                // currentTime + 3,599,000 ms.
                val expiresInSec = json["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
                
                // A successful response without access_token falls through to null and leaves the
                // old cache fields untouched.
                if (accessToken != null) {
                    cachedAccessToken = accessToken
                    tokenExpiryTimestamp = currentTime + (expiresInSec * 1000)
                    return@withContext accessToken
                }
            }
        } catch (e: Exception) {
            // Network and parse errors are only logged; the caller sees null.
            e.printStackTrace()
        }
        return@withContext null
    }

    /**
     * Executes a complete inbox scan on-device.
     */
    suspend fun scanAndExtractBills(
        context: Context,
        days: Int = 60,
        maxMessages: Int = 30
    ): LocalScanResult = withContext(Dispatchers.IO) {
        // The parser is initialised on every scan, before any call to parseBill or
        // extractTextFromPdf.
        AndroidBillParser.init(context)
        val db = AppDatabaseHelper.getInstance(context)
        
        // Read here as well because searchQuery from the credentials forms the Gmail search.
        val credentials = db.getGoogleOAuthCredentials() 
            ?: return@withContext LocalScanResult(false, "Account Google non configurato. Sincronizza con il Cloud per importare il token.")

        // One token is used for every request of this scan and is not refreshed midway.
        val accessToken = getValidAccessToken(context) 
            ?: return@withContext LocalScanResult(false, "Impossibile rinnovare il token Google OAuth. Verifica la connessione Internet.")

        // Gmail's after: operator takes epoch seconds; with the default 60 days this is now minus
        // 5,184,000 seconds.
        val sinceTimestamp = (System.currentTimeMillis() / 1000) - (days * 24 * 3600)
        // The whole query is URL-encoded so spaces and colons survive in the query string.
        val query = URLEncoder.encode("${credentials.searchQuery} after:$sinceTimestamp", "UTF-8")
        // Only this first page of results is read, so at most maxMessages ids are considered per
        // scan.
        val listUrl = "https://gmail.googleapis.com/gmail/v1/users/me/messages?q=$query&maxResults=$maxMessages"

        // Step 1: List matching message IDs
        val listRequest = Request.Builder()
            .url(listUrl)
            .header("Authorization", "Bearer $accessToken")
            .build()

        val messageIds = mutableListOf<String>()
        try {
            httpClient.newCall(listRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // Returning from inside use still closes the response.
                    return@withContext LocalScanResult(false, "Errore Gmail API: HTTP ${response.code}")
                }
                val listBody = response.body?.string() ?: ""
                val listJson = jsonParser.parseToJsonElement(listBody).jsonObject
                // When nothing matches, Gmail omits "messages", so the scan succeeds with zero
                // counts.
                val messagesArr = listJson["messages"]?.jsonArray ?: JsonArray(emptyList())
                for (msg in messagesArr) {
                    val id = msg.jsonObject["id"]?.jsonPrimitive?.contentOrNull
                    if (id != null) messageIds.add(id)
                }
            }
        } catch (e: Exception) {
            return@withContext LocalScanResult(false, "Errore durante il recupero dei messaggi: ${e.localizedMessage}")
        }

        // PDFs live in the app-private filesDir/pdfs folder; mkdirs does nothing when it already
        // exists.
        val pdfFolder = File(context.filesDir, "pdfs")
        pdfFolder.mkdirs()

        var importedCount = 0
        var checkedCount = 0

        // Step 2: Process each message
        for (msgId in messageIds) {
            // Skip if already processed
            if (db.isEmailProcessed(msgId)) continue
            // Counts every message not already processed, including ones that later fail inside
            // the try.
            checkedCount++

            try {
                // Get message details with full format
                val msgUrl = "https://gmail.googleapis.com/gmail/v1/users/me/messages/$msgId?format=full"
                val msgRequest = Request.Builder()
                    .url(msgUrl)
                    .header("Authorization", "Bearer $accessToken")
                    .build()

                var subject = ""
                var fromEmail = ""
                var emailBodyText = ""
                // Falls back to now if the message has no internalDate (epoch milliseconds).
                var internalDateMs = System.currentTimeMillis()
                // Filled by extractPdfAttachments with (attachmentId, filename) pairs.
                val attachmentsToDecode = mutableListOf<Pair<String, String>>()

                // If this fetch is not successful (a rate limit or a server error), the message is
                // left unmarked through the catch below and read again on the next scan.
                httpClient.newCall(msgRequest).execute().use { msgResponse ->
                    if (msgResponse.isSuccessful) {
                        val msgBody = msgResponse.body?.string() ?: ""
                        val msgJson = jsonParser.parseToJsonElement(msgBody).jsonObject
                        
                        // Gmail sends internalDate as a quoted number; longOrNull parses the
                        // primitive's content either way.
                        internalDateMs = msgJson["internalDate"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
                        val snippet = msgJson["snippet"]?.jsonPrimitive?.contentOrNull ?: ""
                        // The snippet is Gmail's short preview, not the full body, and serves as
                        // the email text for parsing.
                        emailBodyText = snippet

                        val payload = msgJson["payload"]?.jsonObject
                        
                        // Extract headers
                        val headers = payload?.get("headers")?.jsonArray
                        if (headers != null) {
                            for (h in headers) {
                                val headerObj = h.jsonObject
                                // Header names are lowercased because their case varies between
                                // senders.
                                val name = headerObj["name"]?.jsonPrimitive?.contentOrNull?.lowercase()
                                val value = headerObj["value"]?.jsonPrimitive?.contentOrNull ?: ""
                                // If a header repeats, the last occurrence wins.
                                if (name == "subject") subject = value
                                if (name == "from") fromEmail = value
                            }
                        }

                        // Extract PDF attachments refs
                        extractPdfAttachments(payload, attachmentsToDecode)
                    } else throw Exception("HTTP ${msgResponse.code}")
                }

                // Fetch attachments bytes
                var selectedPdfFilename: String? = null
                var selectedAttachmentText = ""

                // Each attachment is fetched separately; a non-success response throws and
                // abandons the whole message, leaving it unmarked.
                for ((attachmentId, filename) in attachmentsToDecode) {
                    val attUrl = "https://gmail.googleapis.com/gmail/v1/users/me/messages/$msgId/attachments/$attachmentId"
                    val attRequest = Request.Builder()
                        .url(attUrl)
                        .header("Authorization", "Bearer $accessToken")
                        .build()

                    httpClient.newCall(attRequest).execute().use { attResponse ->
                        if (attResponse.isSuccessful) {
                            val attBody = attResponse.body?.string() ?: ""
                            val attJson = jsonParser.parseToJsonElement(attBody).jsonObject
                            val dataBase64 = attJson["data"]?.jsonPrimitive?.contentOrNull
                            
                            if (!dataBase64.isNullOrBlank()) {
                                // Decode Base64Url encoded
                                val pdfBytes = Base64.decode(dataBase64, Base64.URL_SAFE)
                                
                                // Save to disk storage
                                val safeFileName = filename.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
                                // The message id prefix keeps names distinct across messages;
                                // rescanning the same message overwrites its files.
                                val targetFile = File(pdfFolder, "gmail_${msgId}_${safeFileName}")
                                FileOutputStream(targetFile).use { fos ->
                                    fos.write(pdfBytes)
                                }

                                // Extract text from the saved PDF
                                val txt = AndroidBillParser.extractTextFromPdf(targetFile)
                                // Text from every readable PDF is concatenated, but only the first
                                // readable file's name is kept and linked to the bill.
                                if (txt.isNotBlank()) {
                                    selectedAttachmentText += "\n$txt"
                                    if (selectedPdfFilename == null) {
                                        selectedPdfFilename = targetFile.name
                                    }
                                }
                            }
                        } else throw Exception("HTTP ${attResponse.code}")
                    }
                }

                // Parse bill
                val parsed = AndroidBillParser.parseBill(
                    subject = subject,
                    sender = fromEmail,
                    emailSnippet = emailBodyText,
                    pdfText = selectedAttachmentText,
                    pdfFilename = selectedPdfFilename,
                    context = context
                )

                // Only payments with a positive amount become bills; everything else is marked
                // SKIPPED with the parser's note, so it is not retried.
                if (parsed.isPayment && parsed.amount > 0) {
                    // Create Bill object
                    val newBill = Bill(
                        provider = parsed.provider,
                        serviceType = parsed.serviceType,
                        referencePeriod = parsed.referencePeriod,
                        amount = parsed.amount,
                        dueDate = parsed.dueDate,
                        invoiceNumber = parsed.invoiceNumber,
                        pdfFilename = selectedPdfFilename,
                        isPaid = parsed.isPaid,
                        paymentDate = parsed.paymentDate,
                        description = "Rilevata da Gmail su Android: $subject"
                    )

                    // Queried before insertOrUpdateBill so it reflects the database prior to this
                    // write; it decides only whether to notify.
                    val billExists = db.billExists(newBill.provider, newBill.dueDate, newBill.amount)
                    val savedId = db.insertOrUpdateBill(newBill)

                    // A non-positive id leaves the message unmarked and uncounted, so the next
                    // scan tries it again.
                    if (savedId > 0) {
                        importedCount++
                        db.markEmailProcessed(msgId, internalDateMs, subject, fromEmail, "IMPORTED")
                        
                        // Notifica se non è già presente ed è da pagare
                        if (!billExists && !parsed.isPaid) {
                            showNewBillNotification(context, newBill)
                        }
                    }
                } else {
                    db.markEmailProcessed(msgId, internalDateMs, subject, fromEmail, "SKIPPED: ${parsed.parsingNote}")
                }

            } catch (e: Exception) {
                // Errors are only logged and the loop continues; the message stays unmarked and is
                // retried on the next scan.
                e.printStackTrace()
            }
        }

        // Reports success even when every message failed, as long as the listing step worked.
        return@withContext LocalScanResult(
            success = true,
            message = "Scansione locale completata: $importedCount nuove bollette trovate su $checkedCount email esaminate.",
            newBillsCount = importedCount,
            scannedEmailsCount = checkedCount
        )
    }

    /**
     * Depth-first walk of the Gmail MIME part tree, appending PDF references in part order.
     */
    private fun extractPdfAttachments(payload: JsonObject?, outList: MutableList<Pair<String, String>>) {
        if (payload == null) return

        // Parts that are not attachments usually carry an empty filename.
        val filename = payload["filename"]?.jsonPrimitive?.contentOrNull ?: ""
        val mimeType = payload["mimeType"]?.jsonPrimitive?.contentOrNull ?: ""
        val body = payload["body"]?.jsonObject
        val attachmentId = body?.get("attachmentId")?.jsonPrimitive?.contentOrNull

        // Only parts whose body points to a separately fetched attachment are considered; inline
        // data without an attachmentId is skipped.
        if (attachmentId != null) {
            // Either test suffices; "BOLLETTA.PDF" sent as application/octet-stream still counts.
            val isPdf = filename.lowercase().endsWith(".pdf") || mimeType == "application/pdf"
            if (isPdf) {
                // Unnamed PDF parts get a default name so the saved file still has one.
                outList.add(Pair(attachmentId, if (filename.isNotEmpty()) filename else "bolletta.pdf"))
            }
        }

        // Recurse sub-parts
        val partsArr = payload["parts"]?.jsonArray
        if (partsArr != null) {
            for (partEl in partsArr) {
                extractPdfAttachments(partEl.jsonObject, outList)
            }
        }
    }

    /**
     * Any failure is logged and swallowed so a notification problem cannot abort the scan.
     */
    private fun showNewBillNotification(context: Context, bill: Bill) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from API 26; re-creating an existing channel id only updates its
            // name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "home_agent_new_bills",
                    "Nuove Bollette Rilevate",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Avvisi di nuove bollette e fatture scansionate da Gmail"
                }
                notificationManager.createNotificationChannel(channel)
            }

            val title = "📄 Nuova bolletta rilevata: ${bill.provider}"
            val text = "Importo: ${FileUtils.formatEuro(bill.amount)} • Scadenza: ${FileUtils.formatDateItalian(bill.dueDate)}"

            // Must use the same id as the channel created above.
            val notification = NotificationCompat.Builder(context, "home_agent_new_bills")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n${bill.description ?: ""}"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

            // Ids fall in 0..99999; a time of 123,456,789 ms gives 56,789, and a later
            // notification sharing the remainder replaces the earlier one.
            notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
