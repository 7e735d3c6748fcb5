package com.solreza.homeagent.engine

import android.app.NotificationManager
import com.solreza.homeagent.ServiceStandIns
import com.solreza.homeagent.TestSupport
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * The Robolectric application serves as the Context for the engines, the database and the
     * notification shadow.
     */
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var services: ServiceStandIns
    private lateinit var db: AppDatabaseHelper

    @Before
    fun setUp() {
        services = ServiceStandIns()
        db = TestSupport.freshDatabase(context)
        db.saveGoogleOAuthCredentials("client-id", "client-secret", "refresh-token", "ada@example.com", null)
        // The access token cache lives in the object, across tests.
        AndroidGmailClient::class.java.getDeclaredField("cachedAccessToken").apply { isAccessible = true }.set(AndroidGmailClient, null)
    }

    @After
    fun tearDown() = services.close()

    /**
     * Writes a one-page PDF whose text holds the given lines in Helvetica 12, starting at (50,
     * 700) and moving 16 points down after each line, then returns the same file.
     */
    private fun pdf(file: File, vararg lines: String): File {
        // PdfBox on Android needs its resources loaded before a standard font can be used.
        PDFBoxResourceLoader.init(context)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                cs.setFont(PDType1Font.HELVETICA, 12f)
                cs.newLineAtOffset(50f, 700f)
                lines.forEach { cs.showText(it); cs.newLineAtOffset(0f, -16f) }
                cs.endText()
            }
            doc.save(file)
        }
        return file
    }

    private fun mail(id: String, subject: String, from: String, vararg pdfLines: String) {
        val dir = File(services.mailbox, id).apply { mkdirs() }
        File(dir, "message.json").writeText(JSONObject().put("subject", subject).put("from", from)
            .put("snippet", "La tua bolletta è disponibile").put("internalDate", System.currentTimeMillis()).toString())
        pdf(File(dir, "fattura.pdf"), *pdfLines)
    }

    @Test
    fun gmailScanImportsABillFromItsPdfOnceAndNotifies() = runBlocking {
        // The expectations below follow from these lines: the sender's display name gives the
        // provider, "87,50" with a decimal comma gives 87.5 and "15/01/2027" gives 2027-01-15.
        mail("m1", "Bolletta gennaio", "Enel Energia <noreply@enel.it>", "Fattura n. 2027001", "Totale da pagare: EUR 87,50", "Scadenza 15/01/2027")

        val first = AndroidGmailClient.scanAndExtractBills(context)
        assertTrue(first.message, first.success)
        // One message scanned, one new bill stored.
        assertEquals(1 to 1, first.newBillsCount to first.scannedEmailsCount)
        val bill = db.getAllBills().single { it.provider == "Enel Energia" }
        assertEquals(87.5 to "2027-01-15", bill.amount to bill.dueDate)
        assertTrue(db.isEmailProcessed("m1"))
        // The new bill posts one notification.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)

        val second = AndroidGmailClient.scanAndExtractBills(context)
        // With m1 recorded as processed, a second scan scans and stores nothing.
        assertEquals(0 to 0, second.newBillsCount to second.scannedEmailsCount)
    }

    @Test
    fun accessTokenIsRefreshedOnceAndReusedUntilItExpires() = runBlocking {
        val token = AndroidGmailClient.getValidAccessToken(context)
        assertNotNull(token)
        assertEquals(token, AndroidGmailClient.getValidAccessToken(context))
        // An expiry of 0 makes the cached token count as expired, so the next call refreshes and
        // gets a different token.
        AndroidGmailClient::class.java.getDeclaredField("tokenExpiryTimestamp").apply { isAccessible = true }.set(AndroidGmailClient, 0L)
        assertNotEquals(token, AndroidGmailClient.getValidAccessToken(context))
    }

    @Test
    fun billParserUsesGeminiThenItsHeuristics() {
        val text = "Bolletta luce: totale EUR 64,20, scadenza 20/02/2027. Addebito diretto in conto."
        db.setSetting("gemini_api_key", "gemini-test-key-123")
        // With this key set, the result must come from Gemini, as its parsingNote says, and give
        // these five fields; the paid flag is expected true for this text.
        val gemini = AndroidBillParser.parseBill("Bolletta", "Sorgenia <info@sorgenia.it>", "", text, context = context)
        assertTrue(gemini.parsingNote, gemini.parsingNote.contains("Gemini"))
        assertEquals(listOf("Sorgenia", "luce", "64.2", "2027-02-20", "true"),
            listOf(gemini.provider, gemini.serviceType, gemini.amount.toString(), gemini.dueDate, gemini.isPaid.toString()))

        // With the key set to "short", the parser is expected to fall back to its heuristics and
        // reach the same five fields.
        db.setSetting("gemini_api_key", "short")
        val heuristic = AndroidBillParser.parseBill("Bolletta", "Sorgenia <info@sorgenia.it>", "", text, context = context)
        assertTrue(heuristic.parsingNote.contains("euristico"))
        assertEquals(listOf("Sorgenia", "luce", "64.2", "2027-02-20", "true"),
            listOf(heuristic.provider, heuristic.serviceType, heuristic.amount.toString(), heuristic.dueDate, heuristic.isPaid.toString()))

        // A greeting with no attachment text and no context is not a payment.
        assertTrue(!AndroidBillParser.parseBill("Ciao", "amico@example.com", "ci vediamo", "").isPayment)
    }

    @Test
    fun billHeuristicsReadThousandsTwoDigitYearsAndWholeWords() {
        // "1.234,56" drops the thousands dot and reads the comma as decimal, giving 1234.56; the
        // two-digit year 27 becomes 2027; the expected service is abbonamento and the paid flag
        // stays false.
        val text = "Abbonamento a tariffa ridotta: totale EUR 1.234,56, scadenza 20/02/27. Aderisci all'offerta."
        val bill = AndroidBillParser.parseBill("Avviso", "Servizio Clienti <info@example.com>", "", text)
        assertEquals(listOf("Servizio Clienti", "abbonamento", "1234.56", "2027-02-20", "false"),
            listOf(bill.provider, bill.serviceType, bill.amount.toString(), bill.dueDate, bill.isPaid.toString()))
    }

    @Test
    fun aderPlanIsReadFromItsText() {
        // The protocol number names the cartella; the instalment lines give dates and amounts.
        val (cartella, rate) = AndroidAderParser.parseAdERPlan(File("piano.pdf"),
            "Piano di rateizzazione\nProtocollo n. ABC123456\n1 31/01/2027 150,00\n2 28/02/2027 1.150,50\nRata n. 2 del 28/02/2027 Euro 1.150,50\nRata Nr. 3 del 31/03/2027 Euro 99,50")
        assertEquals("Cartella_ABC123456", cartella!!.cartellaId)
        // The "Rata n. 2" line repeats instalment 2 with the same date and amount and yields no
        // extra entry; "Rata Nr. 3" adds the third.
        assertEquals(listOf("2027-01-31" to 150.0, "2027-02-28" to 1150.5, "2027-03-31" to 99.5), rate.map { it.dataScadenza to it.importo })
        // Each instalment records the count of instalments found, 3.
        assertEquals(listOf(3, 3, 3), rate.map { it.totaleRate })
        // The total is the sum of the instalments: 150.00 + 1150.50 + 99.50 = 1400.00.
        assertEquals(1400.0, cartella.importoTotale, 0.001)
    }

    @Test
    fun tasksAreCreatedPerUnpaidBillThenPatched() = runBlocking {
        db.insertOrUpdateBill(Bill(provider = "Gas", amount = 40.0, dueDate = "2027-03-01"))
        db.insertOrUpdateBill(Bill(provider = "Acqua", amount = 20.0, dueDate = "2027-03-05"))
        val agent = AndroidTaskAgent(context)

        // One task per unpaid bill, 2 here.
        assertEquals(2, agent.syncAllTasks(db.getAllBills()).getOrThrow())
        // A second sync still counts 2, but the list keeps 2 tasks: existing tasks are updated,
        // not added again.
        assertEquals(2, agent.syncAllTasks(db.getAllBills()).getOrThrow())
        val tasks = JSONObject(services.state("tasks.googleapis.com")).getJSONArray("lists").getJSONObject(0).getJSONArray("tasks")
        assertEquals(2, tasks.length())

        // A standalone task, third in the list after the two bill tasks.
        assertNotNull(agent.createTask("Rata AdER", "Cartella X", "2027-04-30"))
        val all = JSONObject(services.state("tasks.googleapis.com")).getJSONArray("lists").getJSONObject(0).getJSONArray("tasks")
        // The date goes out as midnight UTC in RFC 3339 form.
        assertEquals("2027-04-30T00:00:00.000Z", all.getJSONObject(2).getString("due"))
    }

    @Test
    fun moneyLoverGetsThePaidBillsInTheBillsCategory() = runBlocking {
        db.setSetting("moneylover_email", "ada@example.com")
        db.setSetting("moneylover_password", "secret")
        val bills = listOf(
            // A date that can't be read skips this bill alone.
            Bill(id = 4, provider = "Luce", amount = 30.0, dueDate = "2027-01-05", isPaid = true, paymentDate = "05/01/2027"),
            Bill(id = 5, provider = "Tari", amount = 120.0, dueDate = "2027-01-10", isPaid = true, paymentDate = "2027-01-08"),
            Bill(id = 6, provider = "Gas", amount = 40.0, dueDate = "2027-01-12")
        )
        // Only bill 5 is sent: bill 6 is unpaid and bill 4 is skipped for its date.
        assertEquals(1, AndroidMoneyLoverAgent(context).syncAllMoneyLover(bills).getOrThrow())
        val tx = JSONObject(services.state("api.moneylover.me")).getJSONArray("transactions").getJSONObject(0)
        // The transaction carries the payment date, not the due date 2027-01-10, and that bill's
        // amount.
        assertEquals(listOf("cat-bollette-ada@example.com", "2027-01-08", "120.0"),
            listOf(tx.getString("category"), tx.getString("displayDate"), tx.getDouble("amount").toString()))
    }
}
