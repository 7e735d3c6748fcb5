/*
 * Turns a bill-related email (subject, sender, snippet and optional PDF text) into a
 * ParsedBillData record. parseBill is the entry point: when it is given a Context, it first asks
 * the Gemini generateContent API, using a key and model read from the app's settings database. It
 * falls back to a local keyword-and-regex heuristic whenever that path returns null or throws. The
 * heuristic merges all inputs into one labelled text and runs provider, service-type, amount,
 * due-date, invoice-number and paid-status extractors over it, each a fixed sequence of rules
 * tried in order. extractTextFromPdf supplies the PDF text and depends on init having run first.
 */
package com.solreza.homeagent.engine

import android.content.Context
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AndroidBillParser {
    /**
     * Set only after the PDF resource loader initialises without throwing, so a failed init is
     * retried on the next call.
     */
    private var isInitialized = false

    /**
     * Replies may carry fields the code never reads, and the model may emit slightly malformed
     * JSON; these two flags keep either case from failing the parse outright.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * One shared client for every Gemini call. The calls run synchronously, so these timeouts
     * bound how long parseBill can block its caller, at roughly 10 s to connect plus 20 s per
     * read.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Must run before extractTextFromPdf so the PDF library can load its resources. It passes the
     * application context rather than the given one, so no shorter-lived context is retained by
     * the singleton.
     */
    fun init(context: Context) {
        if (!isInitialized) {
            try {
                PDFBoxResourceLoader.init(context.applicationContext)
                isInitialized = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the whole document's text, or an empty string if loading or extraction fails. An
     * empty result is treated by parseBillHeuristic as "no PDF", which changes its early-exit
     * rule.
     */
    fun extractTextFromPdf(pdfFile: File): String {
        return try {
            // use closes the document even when getText throws.
            PDDocument.load(pdfFile).use { document ->
                val stripper = PDFTextStripper()
                // Orders text by its position on the page rather than by content-stream order, so
                // a label and the value printed beside it tend to end up on the same line for the
                // regexes below.
                stripper.sortByPosition = true
                stripper.getText(document) ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * A null context skips Gemini entirely. A non-null Gemini result is returned as-is, including
     * a rejection with isPayment = false, so the heuristic runs only when Gemini returns null or
     * throws.
     */
    fun parseBill(
        subject: String,
        sender: String,
        emailSnippet: String,
        pdfText: String,
        pdfFilename: String? = null,
        context: Context? = null
    ): ParsedBillData {
        // Try Gemini LLM analysis first if context is provided!
        if (context != null) {
            try {
                val geminiResult = analyzeWithGemini(context, subject, sender, emailSnippet, pdfText)
                if (geminiResult != null) {
                    return geminiResult
                }
            } catch (e: Exception) {
                // Fail silently and fall back to heuristic
            }
        }
        
        // Fallback to native deterministic heuristic
        return parseBillHeuristic(subject, sender, emailSnippet, pdfText)
    }

    /**
     * Returns null, meaning "use the heuristic", when no usable key is stored, when the HTTP call
     * fails or returns a non-2xx status, or when the reply lacks the expected structure or is not
     * valid JSON. Otherwise it returns either a rejection or a filled-in bill.
     */
    private fun analyzeWithGemini(
        context: Context,
        subject: String,
        sender: String,
        emailSnippet: String,
        pdfText: String
    ): ParsedBillData? {
        val db = AppDatabaseHelper.getInstance(context)
        val apiKey = db.getSetting("gemini_api_key", "").trim()
        // Any stored key shorter than 10 characters, including the empty default, counts as not
        // configured, and no request is sent.
        if (apiKey.length < 10) return null
        // ifEmpty also covers a setting that exists but is stored as an empty string.
        val modelName = db.getSetting("gemini_model", "gemini-flash-lite-latest").ifEmpty { "gemini-flash-lite-latest" }

        // Caps the PDF text at 8000 characters to bound the prompt size; a 12000-character bill is
        // sent as its first 8000 characters only.
        val pdfTruncated = if (pdfText.length > 8000) pdfText.take(8000) else pdfText
        // The prompt asks for a single JSON object whose keys match the ones read back below. If
        // those keys are renamed here, the parsing code must change with them.
        val prompt = """Sei un assistente specializzato nella gestione e registrazione coerente dei pagamenti periodici e delle scadenze dell'utente (Home Agent).
Analizza attentamente l'email (mittente, oggetto, testo corpo o PDF allegato).

Dati email:
- Mittente: $sender
- Oggetto: $subject
- Data email: 
- Snippet: $emailSnippet

Testo estratto (corpo email o PDF):
$pdfTruncated

CRITERI DI ACCETTAZIONE E COERENZA:
L'email DEVE essere accettata (`is_payment` = true e `is_utility_bill` = true) SOLO SE appartiene a uno degli AMBITI AMMESSI indicati di seguito ED ha i 3 elementi fondamentali:
1. Somma di pagamento (amount > 0 in Euro).
2. Data di pagamento o emissione (payment_date YYYY-MM-DD).
3. Data di scadenza o addebito programmato (due_date YYYY-MM-DD).

AMBITI AMMESSI:
1. Fornitura Energia e Utenze Domestiche:
   - Luce / Energia elettrica, Gas metano, Servizio idrico / acquedotto, TARI / rifiuti (Octopus Energy, ENGIE, Enel, Eni Plenitude, A2A, Hera, Iren, Acea, Sorgenia, Acquedotto, TARI comunale, ecc.). Categoria: 'luce', 'gas', 'acqua', 'rifiuti'.
2. Telefonia e Connettività:
   - Fibra, internet fissa ADSL, telefonia fissa e offerte/ricariche periodiche telefonia mobile (TIM, Iliad, Vodafone, WindTre, Fastweb, PosteMobile, Sky Wifi, Eolo, ecc.). Categoria: 'fibra', 'telefono'.
3. Rateizzazioni (BNPL o rate ordinarie finanziamenti):
   - Piani a rate Buy Now Pay Later (Klarna 'Paga in 3 rate', rate 1/3, 2/3, 3/3, PayPal 'Paga in 3 rate', Scalapay, Apple Pay Later) oppure addebito ordinario mensile di una rata di finanziamento/prestito. Categoria: 'rateizzazione'.
4. Abbonamenti Ricorrenti:
   - Servizi di streaming audio/video (Netflix, Spotify, Prime Video, Disney+, DAZN, YouTube Premium, Apple Music), servizi cloud e software periodici (Google One, iCloud, Microsoft 365, OpenAI/ChatGPT, Adobe), abbonamenti palestra o canoni ricorrenti. Categoria: 'abbonamento'.
5. Tributi e Pubblica Amministrazione:
   - Pagamenti verso la Pubblica Amministrazione tramite PagoPA o MyPay (bollo auto / tassa automobilistica Regione, tributi comunali, sanzioni). Categoria: 'tributi'.

CASO SPECIALE TIM LINEA FISSA (FATTURA TIM LINEA FISSA):
Se l'email proviene da TIM (mittente servizioclienti@telecomitalia.it oppure contenente telecomitalia.it o tim.it) e l'oggetto contiene 'Fattura TIM linea Fissa':
- In questo caso NON hai accesso alla fattura PDF e neanche al valore della bolletta nel testo dell'email, ma è presente la data o il giorno di scadenza.
- DEVI considerare l'oggetto per creare la voce di bolletta accettandola (`is_payment` = true, `is_utility_bill` = true).

Rispondi ESCLUSIVAMENTE con un oggetto JSON valido con questi campi (senza markdown, solo le parentesi graffe all'inizio e alla fine):
{
  "is_payment": boolean,
  "is_utility_bill": boolean,
  "provider": string,
  "service_type": "luce" | "gas" | "fibra" | "telefono" | "acqua" | "rifiuti" | "rateizzazione" | "abbonamento" | "tributi" | "altro",
  "amount": number,
  "due_date": "YYYY-MM-DD",
  "payment_date": "YYYY-MM-DD" | null,
  "is_paid": boolean,
  "invoice_number": string | null,
  "reference_period": string | null,
  "reasoning": string
}"""

        try {
            // Request body in the generateContent shape: one content entry with one text part,
            // plus a config asking for a JSON reply at low temperature for steadier output.
            val requestJson = buildJsonObject {
                putJsonArray("contents") {
                    addJsonObject {
                        putJsonArray("parts") {
                            addJsonObject {
                                put("text", prompt)
                            }
                        }
                    }
                }
                putJsonObject("generationConfig") {
                    put("response_mime_type", "application/json")
                    put("temperature", 0.1)
                }
            }.toString()

            val url = "https://generativelanguage.googleapis.com/v1beta/models/$modelName:generateContent?key=$apiKey"
            val request = Request.Builder()
                .url(url)
                .post(requestJson.toRequestBody("application/json".toMediaType()))
                .build()

            // execute blocks the calling thread until the reply arrives or a timeout fires. use
            // closes the response on every path, including the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes an empty string, which fails to parse and reaches the
                // outer catch, which returns null.
                val body = response.body?.string() ?: ""
                // Navigates candidates[0].content.parts[0].text. Any missing level returns null
                // rather than throwing.
                val respJSON = jsonParser.parseToJsonElement(body).jsonObject
                val candidates = respJSON["candidates"]?.jsonArray
                val firstCandidate = candidates?.firstOrNull()?.jsonObject ?: return null
                val content = firstCandidate["content"]?.jsonObject ?: return null
                val parts = content["parts"]?.jsonArray
                val firstPart = parts?.firstOrNull()?.jsonObject ?: return null
                val text = firstPart["text"]?.jsonPrimitive?.contentOrNull ?: return null

                // Cleanup any ```json ... ``` codeblock wrapper just in case
                val cleanText = text.trim()
                    .removeSurrounding("```json", "```")
                    .trim()

                // A reply that is still not a JSON object after fence removal throws, and the
                // catch below turns that into a fall-back to the heuristic.
                val parsedObj = jsonParser.parseToJsonElement(cleanText).jsonObject
                // A missing or non-boolean is_payment counts as false, so an ambiguous reply is
                // rejected rather than sent to the heuristic.
                val isPayment = parsedObj["is_payment"]?.jsonPrimitive?.booleanOrNull ?: false
                val reasoning = parsedObj["reasoning"]?.jsonPrimitive?.contentOrNull ?: "Analisi Gemini LLM"

                // A rejection keeps the model's reasoning in parsingNote, so the reason for
                // discarding the email can be seen later.
                if (!isPayment) {
                    return ParsedBillData(
                        isPayment = false,
                        provider = "",
                        serviceType = "altro",
                        amount = 0.0,
                        dueDate = "",
                        parsingNote = "Scartato da Gemini LLM: $reasoning"
                    )
                }

                // Each missing or wrongly typed field gets a default instead of failing. Amount
                // falls back to 0.0 and is not range-checked here, unlike in extractAmount.
                val provider = parsedObj["provider"]?.jsonPrimitive?.contentOrNull ?: "Fornitore"
                val serviceType = parsedObj["service_type"]?.jsonPrimitive?.contentOrNull ?: "altro"
                val amount = parsedObj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                // Without a due_date the bill is dated today, in the same yyyy-MM-dd form the
                // prompt asks for.
                val dueDate = parsedObj["due_date"]?.jsonPrimitive?.contentOrNull ?: SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(Date())
                val paymentDate = parsedObj["payment_date"]?.jsonPrimitive?.contentOrNull
                val isPaid = parsedObj["is_paid"]?.jsonPrimitive?.booleanOrNull ?: false
                val invoiceNum = parsedObj["invoice_number"]?.jsonPrimitive?.contentOrNull
                val refPeriod = parsedObj["reference_period"]?.jsonPrimitive?.contentOrNull

                return ParsedBillData(
                    isPayment = true,
                    provider = provider,
                    serviceType = serviceType,
                    amount = amount,
                    dueDate = dueDate,
                    invoiceNumber = invoiceNum,
                    referencePeriod = refPeriod,
                    isPaid = isPaid,
                    paymentDate = paymentDate,
                    parsingNote = "Estratto con Google Gemini LLM ($modelName)"
                )
            }
        } catch (e: Exception) {
            // Catches network, parsing and JSON-shape errors alike, so parseBill sees only null.
            return null
        }
    }

    /**
     * Builds one labelled text, lowercases a copy for keyword checks, and keeps the original case
     * for the regex extractors, which use case-insensitive patterns anyway.
     */
    private fun parseBillHeuristic(
        subject: String,
        sender: String,
        emailSnippet: String,
        pdfText: String
    ): ParsedBillData {
        // Combine the relevant texts together
        val fullContentSb = StringBuilder()
        // Because sender and subject are part of fullText, every extractor below also scans them,
        // not just the body and PDF.
        fullContentSb.append("SOGGETTO: ").append(subject).append("\n")
        fullContentSb.append("MITTENTE: ").append(sender).append("\n")
        fullContentSb.append("SNIPPET: ").append(emailSnippet).append("\n")
        if (pdfText.isNotBlank()) {
            fullContentSb.append("\n--- CONTENUTO PDF ---\n").append(pdfText)
        }
        val fullText = fullContentSb.toString()
        // Locale.ITALY keeps lowercasing fixed regardless of the device locale.
        val fullLower = fullText.lowercase(Locale.ITALY)

        // Simple heuristic to determine if this is actually a payment/bill request
        val hasPaymentKeyword = listOf(
            "fattura", "bolletta", "ricevuta", "avviso di pagamento", "documento di spesa",
            "importo da pagare", "totale da pagare", "scadenza", "pagopa", "estratto conto",
            "addebito", "quietanza", "canone", "utenza", "consumo"
        ).any { fullLower.contains(it) }

        // Rejects only when both tests fail. Any non-blank PDF text moves on to amount extraction,
        // even with no keyword present.
        if (!hasPaymentKeyword && pdfText.isBlank()) {
            return ParsedBillData(
                isPayment = false,
                provider = "",
                serviceType = "altro",
                amount = 0.0,
                dueDate = "",
                parsingNote = "Nessun indicatore di bolletta o pagamento trovato"
            )
        }

        // 1. Detect Provider
        val provider = detectProvider(fullLower, sender, subject)

        // 2. Detect Service Type
        val serviceType = detectServiceType(fullLower, provider)

        // 3. Extract Amount
        val amount = extractAmount(fullText)

        // A bill with no amount found, or none within the accepted range, is rejected. The
        // combined text is still kept in rawPdfText.
        if (amount <= 0.0) {
            return ParsedBillData(
                isPayment = false,
                provider = provider,
                serviceType = serviceType,
                amount = 0.0,
                dueDate = "",
                rawPdfText = fullText,
                parsingNote = "Importo non valido o nullo (€ 0.00)"
            )
        }

        // 4. Extract Due Date
        val dueDate = extractDueDate(fullText)

        // 5. Extract Invoice Number
        val invoiceNumber = extractInvoiceNumber(fullText)

        // 6. Check payment status
        val isPaid = detectIsPaid(fullLower, dueDate)
        // Stays null for unpaid bills. For paid bills with no readable payment date it takes the
        // due date instead.
        var paymentDate: String? = null
        if (isPaid) {
            paymentDate = extractPaymentDate(fullText) ?: dueDate
        }

        return ParsedBillData(
            isPayment = true,
            provider = provider,
            serviceType = serviceType,
            amount = amount,
            dueDate = dueDate,
            invoiceNumber = invoiceNumber,
            isPaid = isPaid,
            paymentDate = paymentDate,
            rawPdfText = fullText,
            parsingNote = "Estratto con motore euristico nativo Android"
        )
    }

    /**
     * Checks run in a fixed order and the first hit wins, so the earlier provider checks take
     * priority when a text mentions several. The text passed in is the lowercased combined text,
     * which already includes the sender.
     */
    private fun detectProvider(text: String, sender: String, subject: String): String {
        // Items containing keywords in the order of checking
        if (text.contains("servizio elettrico nazionale") || text.contains("servizioelettriconazionale")) return "Servizio Elettrico Nazionale"
        if (text.contains("enel energia") || text.contains("enel.it")) return "Enel Energia"
        if (text.contains("plenitude") || text.contains("eni gas e luce")) return "Eni Plenitude"
        if (text.contains("engie") || text.contains("engie.it")) return "ENGIE"
        if (text.contains("hera comm") || text.contains("gruppohera")) return "Hera Comm"
        if (text.contains("iren luce gas") || text.contains("iren mercato") || text.contains("ireninforma")) return "Iren"
        if (text.contains("a2a energia") || text.contains("a2a.it")) return "A2A Energia"
        if (text.contains("octopus energy") || text.contains("octopusenergy")) return "Octopus Energy"
        if (text.contains("sorgenia")) return "Sorgenia"
        if (text.contains("nen energia") || text.contains("nen.it")) return "NeN"
        if (text.contains("acea energia") || text.contains("acea.it")) return "Acea Energia"

        // Tolls and telecom
        if (text.contains("telepass")) return "Telepass"
        if (text.contains("fastweb")) return "Fastweb"
        if (text.contains("vodafone")) return "Vodafone"
        if (text.contains("windtre") || text.contains("wind tre")) return "WindTre"
        if (text.contains("iliad")) return "Iliad"
        if (text.contains("tim s.p.a.") || text.contains("telecom italia") || text.contains("tim.it")) return "TIM"

        // PA
        if (text.contains("agenzia delle entrate riscossione") || Regex("\\bader\\b").containsMatchIn(text) || text.contains("equitalia")) return "AdER Riscossione"
        if (text.contains("pagopa")) return "PagoPA"

        // Water
        if (text.contains("publiacqua")) return "Publiacqua"
        if (text.contains("cap holding")) return "CAP Holding"
        if (text.contains("acquedotto pugliese") || text.contains("aqp")) return "Acquedotto Pugliese"
        if (text.contains("smat")) return "SMAT Acqua"

        // Payment services
        if (text.contains("klarna")) return "Klarna"
        if (text.contains("paypal")) return "PayPal"

        // Extract sender display name
        val cleanedSender = sender.substringBefore("<").trim().replace("\"", "")
        if (cleanedSender.isNotBlank() && !cleanedSender.contains("@")) {
            return cleanedSender
        }

        return "Utenza / Spesa"
    }

    /**
     * Returns the category for the first rule that matches, checking both the text and the
     * lowercased provider name. A text that mentions electricity terms and water terms is classed
     * as "luce" because that rule comes first.
     */
    private fun detectServiceType(text: String, provider: String): String {
        val pLower = provider.lowercase(Locale.ITALY)

        // Check keywords first
        if (text.contains("energia elettrica") || text.contains("luce") || text.contains("kwh") || text.contains("pod") || pLower.contains("elettrico")) {
            return "luce"
        }
        if (text.contains("gas naturale") || text.contains("smc") || text.contains("pdr") || text.contains("metano")) {
            return "gas"
        }
        // The provider list uses exact equality, which matches the lowercased names returned by
        // detectProvider, such as "TIM" becoming "tim".
        if (text.contains("fibra") || text.contains("adsl") || text.contains("linea fissa") || text.contains("internet") ||
            pLower in listOf("fastweb", "tim", "vodafone", "windtre", "iliad")
        ) {
            return "fibra"
        }
        // The "acqu" test on the provider name covers providers whose detected name includes a
        // water word.
        if (text.contains("idrico") || text.contains("acqua") || text.contains("depurazione") || text.contains("fognatura") || pLower.contains("acqu")) {
            return "acqua"
        }
        if (text.contains("rifiuti") || Regex("\\btari\\b").containsMatchIn(text) || text.contains("ambiente")) {
            return "rifiuti"
        }
        if (text.contains("rata") || text.contains("rate") || text.contains("rateizzazione") || text.contains("finanziamento")) {
            return "rateizzazione"
        }
        if (text.contains("abbonamento") || text.contains("mensile") || text.contains("ricorrente")) {
            return "abbonamento"
        }
        // Reached only when no text keyword matched. It relies on the provider names from
        // detectProvider, such as "AdER Riscossione" or "PagoPA".
        if (pLower.contains("ader") || pLower.contains("entrate") || pLower.contains("tributi") || pLower.contains("pagopa")) {
            return "tributi"
        }

        return "altro"
    }

    /**
     * Tries the patterns in order, from labelled totals to bare currency amounts, and returns the
     * first one that has any in-range match. It returns 0.0 when none does, which
     * parseBillHeuristic treats as "not a bill".
     */
    private fun extractAmount(text: String): Double {
        val cleanText = text

        // An amount, with dots between thousands or not: "45,90", "1.234,56", "1234.56".
        val amt = "((?:[0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]{1,4})[.,][0-9]{2})"
        // Primary Patterns
        val patterns = listOf(
            // Total to pay / Invoice total:  0,00
            Pattern.compile("(?:totale(?:\\s+da\\s+pagare|\\s+fattura|\\s+documento)?|importo(?:\\s+da\\s+pagare|\\s+totale)?)\\s*[:=]?\\s*(?:€|eur)?\\s*$amt", Pattern.CASE_INSENSITIVE),
            // € 0,00
            Pattern.compile("(?:€|eur)\\s*$amt", Pattern.CASE_INSENSITIVE),
            // 0,00 €
            Pattern.compile("$amt\\s*(?:€|euro)", Pattern.CASE_INSENSITIVE),
            // Importo: 0,00
            Pattern.compile("importo\\s*[:=]\\s*$amt", Pattern.CASE_INSENSITIVE)
        )

        for (p in patterns) {
            val m = p.matcher(cleanText)
            var maxAmt: Double? = null
            while (m.find()) {
                // With a decimal comma, the dots are thousands separators.
                val amtStr = m.group(1)?.let { if (it.contains(",")) it.replace(".", "").replace(",", ".") else it } ?: continue
                val amtVal = amtStr.toDoubleOrNull() ?: continue
                // Exclusive bounds: exactly 0.00 or 20000.00 is skipped, and the next match or
                // pattern is tried.
                if (amtVal > 0.0 && amtVal < 20000.0) { // Sane amount range; the last match wins
                    maxAmt = amtVal
                }
            }
            if (maxAmt != null) {
                return maxAmt
            }
        }

        return 0.0
    }

    /**
     * The first pattern wants a due-date keyword and accepts two- or four-digit years. The second
     * takes the first date anywhere with a four-digit year, whatever that date labels. Every match
     * of a pattern is tried until one is a valid date, and today is returned if none is.
     */
    private fun extractDueDate(text: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
        val defaultDate = sdf.format(Date()) // Today as fallback

        // Look for keywords followed by dates
        val patterns = listOf(
            // Scadenza: 31/12/2024
            Pattern.compile("(?:scadenza|scade\\s+il|entro\\s+il|da\\s+pagare\\s+entro\\s+il|data\\s+scadenza)\\s*[:=]?\\s*([0-9]{1,2}[/-][0-9]{1,2}[/-][0-9]{2,4})", Pattern.CASE_INSENSITIVE),
            // Just find any regular date pattern if others fail
            Pattern.compile("([0-9]{1,2}[/-][0-9]{1,2}[/-][0-9]{4})", Pattern.CASE_INSENSITIVE)
        )

        for (p in patterns) {
            val m = p.matcher(text)
            while (m.find()) {
                val rawDate = m.group(1) ?: continue
                // Invalid dates such as 31/02/2024 give null here, so the loop moves on to the
                // next match instead of returning a bad date.
                val normalized = normalizeDateToIso(rawDate)
                if (normalized != null) {
                    return normalized
                }
            }
        }

        return defaultDate
    }

    private fun extractInvoiceNumber(text: String): String? {
        // Captures 4 to 25 letters, digits, slashes or hyphens after a document word and an
        // optional number label. Only the first match is checked; if it is rejected, the result is
        // null.
        val p = Pattern.compile("(?:fattura(?:\\s+elettronica)?|documento|avviso)\\s*(?:n\\.?|numero|nr\\.?)?\\s*[:=]?\\s*([A-Za-z0-9/-]{4,25})", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(text)
        if (m.find()) {
            val num = m.group(1)?.trim()
            // The "scadenza" check drops a capture that is really the next word, as in "avviso
            // scadenza".
            if (num != null && num.length >= 4 && !num.equals("scadenza", ignoreCase = true)) {
                return num
            }
        }
        return null
    }

    /**
     * Looks only for paid or direct-debit wording. The due date passed in plays no part in the
     * result.
     */
    private fun detectIsPaid(text: String, dueDateIso: String): Boolean {
        // Automatic keywords inside Italian receipts
        val paidKeywords = listOf(
            "addebito diretto", "addebito in conto", "sepa direct debit", "sdd", "rid",
            "fattura pagata", "ricevuta di pagamento", "quietanza", "pagamento effettuato",
            "gia' saldata", "già saldata", "saldo completato"
        )
        // Any single keyword marks the bill paid. Matching is by whole words on lowercased text,
        // so "rid" does not match "ridotta".
        for (k in paidKeywords) {
            // Each keyword is built into a regex as written, so a keyword containing regex special
            // characters would change meaning here.
            if (Regex("\\b$k\\b").containsMatchIn(text)) {
                return true
            }
        }
        return false
    }

    /**
     * Looks only at the first labelled payment date. If that one cannot be normalised, it returns
     * null, and the caller uses the due date instead.
     */
    private fun extractPaymentDate(text: String): String? {
        val p = Pattern.compile("(?:pagata\\s+il|addebito\\s+il|data\\s+pagamento|eseguito\\s+il)\\s*[:=]?\\s*([0-9]{1,2}[/-][0-9]{1,2}[/-][0-9]{2,4})", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(text)
        if (m.find()) {
            val rawDate = m.group(1) ?: return null
            return normalizeDateToIso(rawDate)
        }
        return null
    }

    /**
     * Returns yyyy-MM-dd, or null when no format accepts the date. For example, "31-12-24" becomes
     * "31/12/24", which "dd/MM/yy" parses to 2024-12-31.
     */
    private fun normalizeDateToIso(rawDate: String): String? {
        // Hyphens are turned into slashes so that every format below needs only the slash
        // separator.
        val cleaned = rawDate.replace("-", "/").trim()
        // "yy" comes first: it reads "24" as 2024 and a four-digit year as written, while "yyyy"
        // would read "24" as the year 24.
        val formats = listOf("dd/MM/yy", "dd/MM/yyyy", "d/M/yyyy", "yyyy/MM/dd")
        for (fmt in formats) {
            try {
                val sdfIn = SimpleDateFormat(fmt, Locale.ITALY)
                // Non-lenient parsing rejects out-of-range parts such as month 13 or 31 February
                // instead of rolling them into the following month.
                sdfIn.isLenient = false
                val parsed = sdfIn.parse(cleaned) ?: continue
                val sdfOut = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
                return sdfOut.format(parsed)
            } catch (e: Exception) {
                // A ParseException here just means this format did not fit, so the next one is
                // tried.
                continue
            }
        }
        return null
    }
}
