/*
 * Drives an embedded WebView through a logged-in session on the debt collection portal as a state
 * machine, reads its tables with injected scripts and stores what they find through the database
 * helper. The user logs in by hand. After that, each onPageFinished checks scraperState and the
 * URL and injects the script for that page. The script reports back through the "AndroidScraper"
 * bridge, whose callbacks save data with processCartelle or processInstallments and start the next
 * navigation. The order is fixed: login, debt statement, plan list, then one detail page per plan
 * with a return to the list between plans. Both save functions turn comma-decimal or dot-decimal
 * amounts and day-first dates into numbers and ISO dates, and can queue background task creation
 * when stored credentials exist.
 */
package com.solreza.homeagent.ui.components

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.engine.AndroidTaskAgent
import com.solreza.homeagent.util.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Full-screen dialog that hosts the scraper. onSuccess followed by onDismiss runs in two cases:
 * when a plan list read comes back empty, or when the last plan's installments have been handed to
 * processInstallments. onDismiss alone runs from the back button or a dismiss request, which ends
 * the scrape without onSuccess.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AderWebViewDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // Used to look up the database helper and to show the completion Toasts from inside the bridge
    // callbacks.
    val context = LocalContext.current
    // Task-creation coroutines are launched in this composition-bound scope, so any still running
    // are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Looked up once per composition rather than on every recomposition, and passed into both save
    // functions.
    val db = remember { AppDatabaseHelper.getInstance(context) }

    // Starts true and is set to false by the first onPageFinished and never back to true, so the
    // bar only covers the first page load.
    var isLoading by remember { mutableStateOf(true) }
    // Written both by the bridge's log messages and by each state step, and shown in the "Stato"
    // line under the bar.
    var statusText by remember { mutableStateOf("Attesa Login...") }

    // States: "WAITING_LOGIN", "NAVIGATING_TO_EC", "NAVIGATING_TO_PIANI", "GOTO_DETAIL", "BACK_TO_LIST"
    var scraperState by remember { mutableStateOf("WAITING_LOGIN") }

    // Plan array from the first non-empty plan-list read. It stays unchanged across later
    // BACK_TO_LIST reads, so the installments callback reads the current plan from this array
    // while the index advances.
    var piani by remember { mutableStateOf<JSONArray?>(null) }
    // Index of the plan whose detail page is being read. It goes up by one after each plan's
    // installments are saved. With three plans it takes the values 0, 1 and 2, and reaching 3 ends
    // the sync.
    var currentPianoIndex by remember { mutableIntStateOf(0) }
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }

    // Outside taps do not close the dialog, so a stray tap cannot stop a scrape halfway. The
    // platform width is turned off so the Surface can fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The navigation icon calls onDismiss directly, which stops the scrape wherever it
                // is and skips onSuccess.
                TopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Text("")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                )
                if (isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Shows statusText, which is the only progress feedback once the first page has
                // loaded.
                Text(
                    text = "Stato: $statusText",
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )

                // weight(1f) gives the WebView all the height left after the bar, the progress
                // indicator and the status line.
                AndroidView(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    // Closing the dialog destroys the WebView, with its page, timers and bridge.
                    onRelease = { it.destroy() },
                    factory = { ctx ->
                        WebView(ctx).apply {
                            webViewInstance = this
                            // JavaScript is needed for every injected script and for the portal's
                            // own dettaglioPiano function. DOM storage lets the portal's pages use
                            // localStorage and sessionStorage.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // Rimuove i marcatori della WebView dallo user agent
                            settings.userAgentString = settings.userAgentString
                                .replace("; wv", "")
                                .replace("Version/4.0 ", "")

                            // Each callback below moves the state machine forward. The state it
                            // sets decides which branch of onPageFinished handles the next page
                            // load.
                            val scraperInterface = AderHtmlScraperInterface(
                                onLog = { msg ->
                                    statusText = msg
                                },
                                onCartelleFound = { jsonStr ->
                                    processCartelle(db, scope, ctx, jsonStr)
                                    scraperState = "NAVIGATING_TO_PIANI"
                                    statusText = "Cartelle estratte con successo! Passaggio ai Piani di Rateizzazione..."
                                    post {
                                        // The state is set to NAVIGATING_TO_PIANI before this
                                        // load, so the plan list's onPageFinished runs the plan
                                        // script. The WebView call is posted so that it runs on
                                        // the view's thread, whatever thread the callback arrives
                                        // on.
                                        loadUrl("https://servizi.agenziaentrateriscossione.gov.it/RateOnlineFe/pianiApprovati")
                                    }
                                },
                                onPlansFound = { jsonStr ->
                                    val plansArray = JSONArray(jsonStr)
                                    if (plansArray.length() > 0) {
                                        // On a re-read after a detail page the state is
                                        // BACK_TO_LIST, so the saved array and the advanced index
                                        // are kept. Example: after plan 0 is saved the index is 1,
                                        // the list is read again, and entry 1 is opened next.
                                        if (scraperState != "BACK_TO_LIST") {
                                            piani = plansArray
                                            currentPianoIndex = 0
                                        }
                                        // GOTO_DETAIL is set before the portal navigates, so the
                                        // detail page's load is routed to the installment script.
                                        scraperState = "GOTO_DETAIL"
                                        // The count comes from the list just read, and the
                                        // position is the 1-based index. For example, "2/3" means
                                        // the second of three plans.
                                        statusText = "Trovati ${plansArray.length()} piani. Apertura Dettaglio ${currentPianoIndex + 1}/${plansArray.length()}..."

                                        // The plan to open is taken from the freshly read list and
                                        // not from piani. Both lists therefore have to give the
                                        // plans in the same order for the saved installments to
                                        // land on the right protocollo.
                                        val next = plansArray.getJSONObject(currentPianoIndex)
                                        // Calls the portal's own page function with the four
                                        // values captured from that row's dettaglioPiano call. The
                                        // resulting navigation reaches the GOTO_DETAIL branch.
                                        post {
                                            // Chiama la funzione JS del portale
                                            evaluateJavascript(
                                                "dettaglioPiano('${next.optString("protocollo")}', '${next.optString("isApprovati")}', '${next.optString("utente")}', '${next.optString("ambito")}');",
                                                null
                                            )
                                        }
                                    } else {
                                        // Also reached when the plan script found neither plan
                                        // rows nor the ambito selector and sent "[]". Either way
                                        // the sync ends here as complete.
                                        statusText = "Nessun piano rateale trovato."
                                        post {
                                            Toast.makeText(ctx, "✅ Sincronizzazione AdER completata!", Toast.LENGTH_LONG).show()
                                            // onSuccess runs before onDismiss, so the caller can
                                            // react before the dialog is removed.
                                            onSuccess()
                                            onDismiss()
                                        }
                                    }
                                },
                                onInstallmentsJson = { jsonStr ->
                                    val plansArray = piani!!
                                    val currentPlan = plansArray.getJSONObject(currentPianoIndex)
                                    val prot = currentPlan.optString("protocollo")

                                    processInstallments(db, scope, ctx, currentPlan, jsonStr)

                                    currentPianoIndex++
                                    if (currentPianoIndex < plansArray.length()) {
                                        // Ritorna indietro alla pagina dei piani per processare il successivo
                                        scraperState = "BACK_TO_LIST"
                                        // prot is read before currentPianoIndex moves, so the
                                        // message names the plan that was just saved.
                                        statusText = "Piano $prot salvato! Ritorno all'elenco piani..."
                                        post {
                                            // Clicks the list's back button if one of the listed
                                            // inputs exists, and otherwise loads the plan list
                                            // directly. Either path ends in a plan-list load,
                                            // which re-enters the BACK_TO_LIST branch.
                                            val backJs = """
                                                (function() {
                                                    var backBtn = document.querySelector('form#form_indietroPiani input[type="submit"], input[value="Indietro"], input[value="indietro"]');
                                                    if (backBtn) {
                                                        backBtn.click();
                                                    } else {
                                                        window.location.href = "https://servizi.agenziaentrateriscossione.gov.it/RateOnlineFe/pianiApprovati";
                                                    }
                                                })();
                                                """.trimIndent()
                                            evaluateJavascript(backJs, null)
                                        }
                                    } else {
                                        // Reached when the incremented index equals the plan
                                        // count, meaning every plan's detail has been processed.
                                        post {
                                            Toast.makeText(ctx, "✅ Cartelle e tutti i piani sincronizzati!", Toast.LENGTH_LONG).show()
                                            onSuccess()
                                            onDismiss()
                                        }
                                    }
                                }
                            )

                            // The name must match the AndroidScraper calls inside the injected
                            // scripts. It is registered before the first loadUrl, so every page
                            // loaded afterwards sees the object.
                            addJavascriptInterface(scraperInterface, "AndroidScraper")

                            webViewClient = object : WebViewClient() {
                                // Runs for every finished load, redirects included. The current
                                // state plus a URL substring pick the script. Pages that match no
                                // rule are ignored, and the state stays the same until a matching
                                // URL loads.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    isLoading = false

                                    // A null URL ends the handler early, after the loading flag
                                    // has already been cleared.
                                    val currentUrl = url ?: return

                                    // A login counts as successful at the first finished page on
                                    // the portal domain whose URL has no "login", "Login" or
                                    // "logout" in it.
                                    if (scraperState == "WAITING_LOGIN") {
                                        // Rileva automaticamente il successo del login
                                        if (currentUrl.contains("agenziaentrateriscossione.gov.it") &&
                                            !currentUrl.contains("login") && !currentUrl.contains("Login") &&
                                            !currentUrl.contains("logout")) {

                                            // The state is changed before loadUrl, so the
                                            // debt-statement page's finish is handled by the
                                            // NAVIGATING_TO_EC branch.
                                            scraperState = "NAVIGATING_TO_EC"
                                            statusText = "Accesso rilevato! Navigazione a Situazione Debitoria..."

                                            // Navigazione diretta alla pagina di situazione debitoria
                                            view?.loadUrl("https://servizi.agenziaentrateriscossione.gov.it/equitaliaServiziWeb/home/toEC.do")
                                        }
                                    } else if (scraperState == "NAVIGATING_TO_EC") {
                                        // This branch can run more than once. On the first run the
                                        // script may only fill and submit the ambito form. The
                                        // page that comes back matches again and gets the script a
                                        // second time, and that run does the extraction.
                                        if (currentUrl.contains("toEC.do") || currentUrl.contains("estratto-conto") || currentUrl.contains("situazione-debitoria")) {
                                            statusText = "Analisi Cartelle Da Saldare & Saldate..."
                                            // If both the ambito select and a "Da saldare" submit
                                            // exist, the script sets the select to "34", fires
                                            // change, submits after 500 ms and stops. Otherwise it
                                            // reads the unpaid rows and skips empty rows and
                                            // header rows containing documento, importo and
                                            // scadenza. From each row it takes the first 10–20
                                            // digit run as doc, the first d/m/yyyy-style date, and
                                            // an 18-digit code. With three or more cells, cells 1
                                            // and 2 give the creditor and amount; with two cells,
                                            // cells 0 and 1 do. A row is kept when it has a doc or
                                            // an amount.
                                            val scrapeEcJs = """
                                                (function() {
                                                    // 1. Se c'è il form di ricerca con ambito, seleziona Cosenza (34) e premi Da saldare
                                                    var ambitoSel = document.querySelector('select#ambito, select[name="ambito"]');
                                                    var submitDaSaldare = document.querySelector('#submit_da_saldare, input[name="cerca_da_saldare"], input[value="Da saldare"]');
                                                    if (submitDaSaldare && ambitoSel) {
                                                        ambitoSel.value = "34";
                                                        ambitoSel.dispatchEvent(new Event('change'));
                                                        setTimeout(function() {
                                                            submitDaSaldare.click();
                                                            AndroidScraper.log("Ricerca cartelle avviata per Cosenza (34)...");
                                                        }, 500);
                                                        return;
                                                    }

                                                    // 2. Estrazione documenti Da Saldare
                                                    var listDaSaldare = [];
                                                    var rowsDS = document.querySelectorAll("#tab-da-saldare tbody tr, #tab-da-saldare table tr");
                                                    rowsDS.forEach(function(r) {
                                                        var txt = r.innerText.trim();
                                                        if (!txt || (txt.toLowerCase().indexOf("documento") !== -1 && txt.toLowerCase().indexOf("importo") !== -1 && txt.toLowerCase().indexOf("scadenza") !== -1)) return;
                                                        var docMatch = txt.match(/\b(0342\d{10,18}|\d{10,20})\b/);
                                                        var dateMatch = txt.match(/(\d{1,2}[\/\-\.]\d{1,2}[\/\-\.]\d{4})/);
                                                        var pagoMatch = txt.match(/\b(3\d{17}|\d{18})\b/);
                                                        var tds = r.querySelectorAll("td");
                                                        var creditor = "AdER";
                                                        var amtText = "";
                                                        if (tds.length >= 3) {
                                                            creditor = tds[1] ? tds[1].innerText.trim() : "AdER";
                                                            amtText = tds[2] ? tds[2].innerText.trim() : "";
                                                        } else if (tds.length === 2) {
                                                            creditor = tds[0] ? tds[0].innerText.trim() : "AdER";
                                                            amtText = tds[1] ? tds[1].innerText.trim() : "";
                                                        }
                                                        if (docMatch || amtText) {
                                                            listDaSaldare.push({
                                                                doc: docMatch ? docMatch[1] : "",
                                                                date: dateMatch ? dateMatch[1] : "",
                                                                creditor: creditor,
                                                                amount: amtText,
                                                                pagopa: pagoMatch ? pagoMatch[1] : ""
                                                            });
                                                        }
                                                    });

                                                    // 3. Clicca sulla scheda Saldati ed estrai i documenti
                                                    var tabSaldatiLink = document.querySelector('a[href*="tab-saldati"], a[href*="#tab-saldati"], #tab-saldati-link');
                                                    if (tabSaldatiLink) {
                                                        tabSaldatiLink.click();
                                                        AndroidScraper.log("Apertura scheda Cartelle Saldate...");
                                                    }

                                                    // Attendi il rendering della tabella saldati
                                                    setTimeout(function() {
                                                        var listSaldati = [];
                                                        var rowsS = document.querySelectorAll("#tab-saldati tbody tr, #tab-saldati table tr");
                                                        rowsS.forEach(function(r) {
                                                            var tds = r.querySelectorAll("td");
                                                            var txt = r.innerText.trim();
                                                            var docMatch = txt.match(/\b(0342\d{10,18}|\d{10,20})\b/);
                                                            var dateMatch = txt.match(/(\d{1,2}[\/\-\.]\d{1,2}[\/\-\.]\d{4})/);
                                                            var creditor = "AdER";
                                                            var paidText = "";
                                                            if (tds.length >= 2) {
                                                                creditor = tds[0] ? tds[0].innerText.trim() : "AdER";
                                                                paidText = tds[1] ? tds[1].innerText.trim() : "";
                                                            }
                                                            if (docMatch) {
                                                                listSaldati.push({
                                                                    doc: docMatch[1],
                                                                    date: dateMatch ? dateMatch[1] : "",
                                                                    creditor: creditor,
                                                                    amount: paidText
                                                                });
                                                            }
                                                        });

                                                        // Invia sia Da saldare che Saldati
                                                        AndroidScraper.cartelleFound(JSON.stringify({
                                                            daSaldare: listDaSaldare,
                                                            saldati: listSaldati
                                                        }));
                                                    }, 3000);

                                                })();
                                            """.trimIndent()
                                            // After the unpaid rows, the script clicks the paid
                                            // tab if it finds one and waits 3000 ms before reading
                                            // paid rows. Those rows use cells 0 and 1 and are kept
                                            // only with a doc. Both lists go back in one
                                            // cartelleFound call, whose handler moves the state
                                            // on.
                                            view?.evaluateJavascript(scrapeEcJs, null)
                                        }
                                    } else if (scraperState == "NAVIGATING_TO_PIANI" || scraperState == "BACK_TO_LIST") {
                                        // Matches the plan list both on first arrival and on each
                                        // return from a detail page.
                                        if (currentUrl.contains("RateOnlineFe/pianiApprovati") || currentUrl.endsWith("/pianiApprovati")) {
                                            statusText = "Lettura tabella Piani Approvati..."
                                            // A row counts as a plan when its HTML contains a
                                            // dettaglioPiano call with four quoted arguments.
                                            // numRate is the integer in the third cell, or 18 when
                                            // that cell is missing or not a number. If no plan row
                                            // is found but the ambito select exists, the script
                                            // sets it to "34", clicks the confirm button after 500
                                            // ms and returns. The reloaded page re-enters this
                                            // branch. With neither, it reports an empty list,
                                            // which ends the sync.
                                            val scrapePianiJs = """
                                                (function() {
                                                    var rows = document.querySelectorAll("table.tabella tbody tr, table tbody tr");
                                                    var list = [];
                                                    for (var i = 0; i < rows.length; i++) {
                                                        var html = rows[i].innerHTML;
                                                        var m = html.match(/dettaglioPiano\s*\(\s*['"]([^'"]+)['"]\s*,\s*['"]([^'"]+)['"]\s*,\s*['"]([^'"]+)['"]\s*,\s*['"]([^'"]+)['"]/);
                                                        if (m) {
                                                            var cells = rows[i].querySelectorAll("td");
                                                            var numRate = 18;
                                                            if (cells.length > 2) {
                                                                var n = parseInt(cells[2].innerText.trim());
                                                                if (!isNaN(n)) numRate = n;
                                                            }
                                                            list.push({
                                                                protocollo: m[1],
                                                                isApprovati: m[2],
                                                                utente: m[3],
                                                                ambito: m[4],
                                                                numRate: numRate
                                                            });
                                                        }
                                                    }
                                                    
                                                    if (list.length > 0) {
                                                        AndroidScraper.plansFound(JSON.stringify(list));
                                                        return;
                                                    }
                                                    
                                                    // Se la tabella non è ancora presente, seleziona l'ambito
                                                    var sel = document.querySelector('select#idambito, select[name="id_ambito"]');
                                                    if (sel) {
                                                        sel.value = "34";
                                                        sel.dispatchEvent(new Event('change'));
                                                        setTimeout(function() {
                                                            var btn = document.querySelector('input[name="avanti"], input[value="Visualizza piani"]');
                                                            if (btn) btn.click();
                                                            AndroidScraper.log("Modulo confermato, attendo tabella...");
                                                        }, 500);
                                                        return;
                                                    }
                                                    
                                                    AndroidScraper.plansFound("[]");
                                                })();
                                            """.trimIndent()
                                            view?.evaluateJavascript(scrapePianiJs, null)
                                        }
                                    } else if (scraperState == "GOTO_DETAIL") {
                                        // Any URL containing one of these substrings counts as the
                                        // detail page while a detail is pending.
                                        if (currentUrl.contains("pianoRateazione") || currentUrl.contains("Dettaglio") || currentUrl.contains("dettaglio")) {
                                            statusText = "Estrazione rate dalla tabella..."
                                            // Only rows with at least four cells are read. Cell 0
                                            // must parse as an integer and cell 1 must contain
                                            // "/". The amount cell is cut down to digits, commas
                                            // and dots, and cell 3 is taken as the payment code.
                                            // The array is sent even when it is empty, so the
                                            // callback always moves to the next plan.
                                            val scrapeDetailJs = """
                                                (function() {
                                                    var rows = document.querySelectorAll("table.tabella tbody tr, table tbody tr");
                                                    var rate = [];
                                                    for (var i = 0; i < rows.length; i++) {
                                                        var tds = rows[i].querySelectorAll("td");
                                                        if (tds.length >= 4) {
                                                            var num = parseInt(tds[0].innerText.trim(), 10);
                                                            var data = tds[1].innerText.trim();
                                                            var rawAmt = tds[2].innerText.replace(/[^0-9,\.]/g, "").trim();
                                                            var pagopa = tds[3].innerText.trim();
                                                            if (!isNaN(num) && data.indexOf("/") !== -1) {
                                                                rate.push({
                                                                    num: num,
                                                                    data: data,
                                                                    importo: rawAmt,
                                                                    pagopa: pagopa
                                                                });
                                                            }
                                                        }
                                                    }
                                                    AndroidScraper.installmentsFound(JSON.stringify(rate));
                                                })();
                                            """.trimIndent()
                                            view?.evaluateJavascript(scrapeDetailJs, null)
                                        }
                                    }
                                }
                            }
                            // Only the login page is loaded directly. Every later step is
                            // triggered from onPageFinished or the bridge callbacks.
                            loadUrl("https://servizi.agenziaentrateriscossione.gov.it/equitaliaServiziWeb/home/login.do")
                        }
                    }
                )
            }
        }
    }
}

/**
 * Parses the object sent by the debt-statement script. A missing "daSaldare" or "saldati" array is
 * treated as empty. Each unpaid document is written as a cartella row plus a single installment
 * row, and each paid document as a cartella row only. Any exception stops the remaining items and
 * is only printed. The caller moves to the plan list after this returns, whatever happened here.
 */
private fun processCartelle(db: AppDatabaseHelper, scope: CoroutineScope, context: Context, jsonStr: String) {
    try {
        val obj = JSONObject(jsonStr)
        val daSaldareArr = obj.optJSONArray("daSaldare") ?: JSONArray()
        val saldatiArr = obj.optJSONArray("saldati") ?: JSONArray()

        // 1. Processa e mappa le cartelle "Da Saldare"
        for (i in 0 until daSaldareArr.length()) {
            val item = daSaldareArr.getJSONObject(i)
            // Items with a blank doc are skipped. The prefix is added only when missing, so "123"
            // becomes "Cartella_123" and an already prefixed id is not doubled.
            var doc = item.optString("doc")
            if (doc.isNotBlank()) {
                if (!doc.startsWith("Cartella_")) {
                    doc = "Cartella_$doc"
                }
                val creditor = item.optString("creditor", "AdER")
                // Only digits and separators are kept, as the detail script does: "€ 1.234,56"
                // is read as "1.234,56".
                var amountRaw = item.optString("amount").replace(Regex("[^0-9,.]"), "")
                // When both separators are present, the later one is taken as the decimal mark.
                // "1.234,56" has its last comma after its last dot and becomes "1234.56".
                // "1,234.56" becomes "1234.56". A lone comma becomes the decimal point, so "12,50"
                // becomes "12.50". Dot-only text is passed on as it is.
                if (amountRaw.contains(".") && amountRaw.contains(",")) {
                    if (amountRaw.lastIndexOf(",") > amountRaw.lastIndexOf(".")) {
                        // Europeo standard (punto migliaia, virgola decimale)
                        amountRaw = amountRaw.replace(".", "").replace(",", ".")
                    } else {
                        // Americano o ibrido (virgola migliaia, punto decimale)
                        amountRaw = amountRaw.replace(",", "")
                    }
                } else if (amountRaw.contains(",")) {
                    // Solo virgola (decimale europeo)
                    amountRaw = amountRaw.replace(",", ".")
                }
                // An empty or unparseable amount becomes 0.0, and the row is still saved with that
                // value.
                val amount = amountRaw.toDoubleOrNull() ?: 0.0
                val pagopa = item.optString("pagopa")

                // Converte DD/MM/YYYY, DD-MM-YYYY o DD.MM.YYYY in YYYY-MM-DD, altrimenti usa la data odierna
                val rawDate = item.optString("date")
                var dateDb = LocalDate.now().toString()
                // Splits on slash, dash or dot. Any text with exactly three parts is reordered as
                // it is, even if the parts are not numbers.
                val parts = rawDate.split(Regex("[/\\-\\.]"))
                if (parts.size == 3) {
                    // Example: "5/3/2024" becomes "2024-03-05". Day and month are zero-padded to
                    // two digits, and the year is used exactly as written.
                    dateDb = "${parts[2]}-${parts[1].padStart(2, '0')}-${parts[0].padStart(2, '0')}"
                }

                // Salva Cartella
                db.insertOrUpdateCartella(
                    CartellaAder(
                        cartellaId = doc,
                        descrizione = "Documento da saldare AdER",
                        ente = creditor,
                        importoTotale = amount,
                        stato = "DA_SALDARE",
                        dueDate = dateDb,
                        pagopaNoticeCode = pagopa
                    )
                )

                // Salva la Cartella come rata unica in scadenza
                db.insertOrUpdateRata(
                    RataAder(
                        cartellaId = doc,
                        numeroRata = 1,
                        totaleRate = 1,
                        dataScadenza = dateDb,
                        importo = amount,
                        stato = "DA_SALDARE",
                        pagopaNoticeCode = pagopa
                    )
                )

                // Sincronizza con Google Tasks se sono presenti le credenziali
                if (db.getGoogleOAuthCredentials() != null) {
                    // One fire-and-forget coroutine per unpaid document, run on the IO dispatcher.
                    // It is not awaited, so it can still be running after this function has
                    // returned. The credentials check itself runs on the calling thread once per
                    // item.
                    scope.launch(Dispatchers.IO) {
                        val taskAgent = AndroidTaskAgent(context)
                        // Removes the prefix for the title, so "Cartella_123" appears as "(123)".
                        val title = "AdER Cartella Da Saldare (${doc.replace("Cartella_", "")})"
                        // The notes carry the formatted amount, the payment code and the creditor,
                        // taken from the values saved above.
                        val notes = "Importo: ${FileUtils.formatEuro(amount)}\nPagoPA: $pagopa\nEnte: $creditor"
                        taskAgent.createTask(title, notes, dateDb)
                    }
                }
            }
        }

        // 2. Processa e mappa le cartelle "Saldate"
        for (i in 0 until saldatiArr.length()) {
            val item = saldatiArr.getJSONObject(i)
            var doc = item.optString("doc")
            if (doc.isNotBlank()) {
                if (!doc.startsWith("Cartella_")) {
                    doc = "Cartella_$doc"
                }
                // For paid rows the creditor comes from cell 0 and the amount from cell 1 of the
                // scraped row.
                val creditor = item.optString("creditor", "AdER")
                var amountRaw = item.optString("amount").replace(Regex("[^0-9,.]"), "")
                if (amountRaw.contains(".") && amountRaw.contains(",")) {
                    if (amountRaw.lastIndexOf(",") > amountRaw.lastIndexOf(".")) {
                        // Europeo standard (punto migliaia, virgola decimale)
                        amountRaw = amountRaw.replace(".", "").replace(",", ".")
                    } else {
                        // Americano o ibrido (virgola migliaia, punto decimale)
                        amountRaw = amountRaw.replace(",", "")
                    }
                } else if (amountRaw.contains(",")) {
                    // Solo virgola (decimale europeo)
                    amountRaw = amountRaw.replace(",", ".")
                }
                // Same cleaning and separator rules as the unpaid list, with 0.0 on failure.
                val amount = amountRaw.toDoubleOrNull() ?: 0.0

                // Same date conversion and today fallback as the unpaid list. No payment code is
                // stored for paid documents.
                val rawDate = item.optString("date")
                var dateDb = LocalDate.now().toString()
                val parts = rawDate.split(Regex("[/\\-\\.]"))
                if (parts.size == 3) {
                    dateDb = "${parts[2]}-${parts[1].padStart(2, '0')}-${parts[0].padStart(2, '0')}"
                }

                // The id is prefixed the same way as unpaid documents, so a document that moves to
                // paid overwrites its earlier row, assuming insertOrUpdateCartella keys on
                // cartellaId.
                db.insertOrUpdateCartella(
                    CartellaAder(
                        cartellaId = doc,
                        descrizione = "Documento saldato AdER",
                        ente = creditor,
                        importoTotale = amount,
                        stato = "SALDATA",
                        dueDate = dateDb
                    )
                )
            }
        }
    } catch (e: Exception) {
        // Errors are only printed, so the scrape moves on as if the save had worked.
        e.printStackTrace()
    }
}

/**
 * Turns one plan's detail JSON into installment rows filed under "Piano_<protocollo>". It then
 * writes one summary cartella row for the plan before writing the installments. The total and
 * status are derived from the deduplicated installments. Exceptions are printed and swallowed, so
 * the caller moves on to the next plan either way.
 */
private fun processInstallments(db: AppDatabaseHelper, scope: CoroutineScope, context: Context, planObj: JSONObject, jsonStr: String) {
    try {
        val prot = planObj.optString("protocollo")
        val cartellePiano = "Piano_$prot"
        // Falls back to 18, the same default the plan-list script uses when it cannot read the
        // installment count.
        val totaleRate = planObj.optInt("numRate", 18)
        val installmentsArray = JSONArray(jsonStr)

        val list = mutableListOf<RataAder>()
        val todayStr = LocalDate.now().toString()

        for (i in 0 until installmentsArray.length()) {
            val item = installmentsArray.getJSONObject(i)
            // A missing or non-numeric "num" gives 0.
            val numRata = item.optInt("num")
            val dataRaw = item.optString("data") // DD/MM/YYYY
            // The detail script has already removed everything but digits, commas and dots, so
            // only the separator rules are applied here.
            var rawAmount = item.optString("importo")
            val pagopa = item.optString("pagopa")
            // Same rule as in processCartelle: "2.150,00" becomes "2150.00" and "2,150.00" becomes
            // "2150.00".
            if (rawAmount.contains(".") && rawAmount.contains(",")) {
                if (rawAmount.lastIndexOf(",") > rawAmount.lastIndexOf(".")) {
                    // Europeo standard (punto migliaia, virgola decimale)
                    rawAmount = rawAmount.replace(".", "").replace(",", ".")
                } else {
                    // Americano o ibrido (virgola migliaia, punto decimale)
                    rawAmount = rawAmount.replace(",", "")
                }
            } else if (rawAmount.contains(",")) {
                // Solo virgola (decimale europeo)
                rawAmount = rawAmount.replace(",", ".")
            }
            val amount = rawAmount.toDoubleOrNull() ?: 0.0

            // Only "/" is accepted here, unlike processCartelle. Rows whose date does not split
            // into three parts are dropped instead of being dated today.
            val parts = dataRaw.split("/")
            if (parts.size == 3) {
                val formattedDate = "${parts[2]}-${parts[1].padStart(2, '0')}-${parts[0].padStart(2, '0')}"
                // Zero-padded ISO strings with four-digit years compare in date order, so an
                // installment due today or earlier is stored as SALDATA, with its due date as its
                // payment date. Example: with today as 2024-06-10, an installment due "10/06/2024"
                // is SALDATA, while one due "10/07/2024" is DA_SALDARE.
                val tipoRata = if (formattedDate <= todayStr) "SALDATA" else "DA_SALDARE"

                list.add(
                    RataAder(
                        cartellaId = cartellePiano,
                        numeroRata = numRata,
                        totaleRate = totaleRate,
                        dataScadenza = formattedDate,
                        importo = amount,
                        stato = tipoRata,
                        dataPagamento = if (tipoRata == "SALDATA") formattedDate else null,
                        pagopaNoticeCode = pagopa
                    )
                )
            }
        }

        // Rimuovi eventuali duplicati mantenendo l'ordine (distinct per combinazione Numero Rata + Data Scadenza)
        val distinctList = list.distinctBy { "${it.numeroRata}_${it.dataScadenza}" }

        // If no valid rows remain, nothing is written for this plan, not even its summary row.
        if (distinctList.isNotEmpty()) {
            // The plan total is the sum of the deduplicated amounts. The plan is SALDATA only when
            // every one of its installments is SALDATA.
            val totalAmount = distinctList.sumOf { it.importo }
            val pianoStatus = if (distinctList.all { it.stato == "SALDATA" }) "SALDATA" else "DA_SALDARE"

            // Registra il Piano principale
            db.insertOrUpdateCartella(
                CartellaAder(
                    cartellaId = cartellePiano,
                    ente = "Agenzia Entrate Riscossione",
                    importoTotale = totalAmount,
                    stato = pianoStatus
                )
            )

            // Inserisci le rate filtrate
            distinctList.forEach { rata -> db.insertOrUpdateRata(rata) }

            // Sincronizza le rate da saldare su Google Tasks se sono presenti le credenziali
            if (db.getGoogleOAuthCredentials() != null) {
                // A single background coroutine covers the whole plan. Tasks are created only for
                // installments still DA_SALDARE, one per installment, in list order.
                scope.launch(Dispatchers.IO) {
                    val taskAgent = AndroidTaskAgent(context)
                    distinctList.filter { it.stato == "DA_SALDARE" }.forEach { rata ->
                        val title = "AdER Rata ${rata.numeroRata} (${prot})"
                        // The title carries the installment number and plan protocollo. The notes
                        // carry the formatted amount and payment code.
                        val notes = "Importo: ${FileUtils.formatEuro(rata.importo)}\nPagoPA: ${rata.pagopaNoticeCode}"
                        taskAgent.createTask(title, notes, rata.dataScadenza)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Errors are printed and swallowed, so a failed plan still moves the state machine on to
        // the next one.
        e.printStackTrace()
    }
}
