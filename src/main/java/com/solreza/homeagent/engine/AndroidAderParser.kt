/*
 * Turns text already extracted from a PDF into an instalment plan and its instalments. A plan id
 * comes from the first protocol-like token in the text, or else from the file name. Each line is
 * tried against two regexes for instalment number, due date and amount, and each amount and date
 * is normalised. Repeats are then dropped, the kept amounts are summed into the plan, and every
 * instalment gets the highest instalment number as its count. With no instalments found, the
 * result is (null, empty list).
 */
package com.solreza.homeagent.engine

import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.RataAder
import java.io.File
import java.util.regex.Pattern

object AndroidAderParser {

    fun parseAdERPlan(pdfFile: File, rawText: String): Pair<CartellaAder?, List<RataAder>> {
        val lines = rawText.lines()
        
        // Find protocol/pratica number
        var numeroProtocollo = pdfFile.nameWithoutExtension.replace(".pdf", "")
        // A keyword, an optional "n." or "numero", then 6 to 25 letters, digits, slashes, hyphens
        // or underscores; for example, "Cartella n. 12345678" yields "12345678".
        val pMatcher = Pattern.compile("(?:protocollo|pratica|documento|cartella)\\s*(?:n\\.?|numero)?\\s*([A-Za-z0-9/\\-_]{6,25})", Pattern.CASE_INSENSITIVE).matcher(rawText)
        if (pMatcher.find()) {
            numeroProtocollo = pMatcher.group(1)?.trim() ?: numeroProtocollo
        }
        
        // The id carries the "Cartella_" prefix exactly once, so "12345678" becomes
        // "Cartella_12345678".
        val cartellaId = if (numeroProtocollo.startsWith("Cartella_")) numeroProtocollo else "Cartella_$numeroProtocollo"
        
        // The first pattern expects a line starting with number, date and amount, plus an optional
        // 16 to 20 digit code in group 4. The second allows up to 15 non-digits between fields.
        // They are tried in this order.
        val regexPatterns = listOf(
            // Pattern Line columns: N. Rata | Data Scadenza (GG/MM/AAAA) | Importo Euro
            Pattern.compile("^\\s*(\\d{1,3})\\s+(\\d{1,2}[/\\-\\.]\\d{1,2}[/\\-\\.]\\d{4})\\s+€?\\s*((?:\\d{1,3}(?:\\.\\d{3})+|\\d+)[,\\.]\\d{2})\\s*([0-9]{16,20})?"),
            // Pattern Riga lunga: Rata Nr. 1 del 15/09/2024 Euro 512,40
            Pattern.compile("rata\\s*(?:nr?)?\\.?\\s*(\\d{1,3})\\D{0,15}(\\d{1,2}[/\\-\\.]\\d{1,2}[/\\-\\.]\\d{4})\\D{0,15}€?\\s*((?:\\d{1,3}(?:\\.\\d{3})+|\\d+)[,\\.]\\d{2})", Pattern.CASE_INSENSITIVE)
        )
        
        val parsedRate = mutableListOf<RataAder>()
        var totalImporto = 0.0
        
        for (line in lines) {
            val clean = line.trim()
            if (clean.isBlank()) continue
            
            for (pattern in regexPatterns) {
                val matcher = pattern.matcher(clean)
                if (matcher.find()) {
                    // These continue statements move on to the next pattern for the same line, not
                    // to the next line.
                    val numRata = matcher.group(1)?.toIntOrNull() ?: continue
                    val data = matcher.group(2) ?: continue
                    var importoStr = matcher.group(3)?.trim() ?: continue
                    
                    // Normalize Italian currency format like 1.200,50 -> 1200.50
                    if (importoStr.contains(".") && importoStr.contains(",")) {
                        // Whichever separator comes last is the decimal point: "1.200,50" and
                        // "1,200.50" both become "1200.50".
                        if (importoStr.lastIndexOf(",") > importoStr.lastIndexOf(".")) {
                            // Comma is decimal point
                            importoStr = importoStr.replace(".", "").replace(",", ".")
                        } else {
                            // Period is decimal point
                            importoStr = importoStr.replace(",", "")
                        }
                    } else if (importoStr.contains(",")) {
                        // A lone comma is the decimal point: "512,40" becomes "512.40".
                        importoStr = importoStr.replace(",", ".")
                    }
                    
                    val importo = importoStr.toDoubleOrNull() ?: continue
                    // Only the first pattern has a fourth group, and it is null when the code is
                    // absent.
                    val codiceTributo = if (matcher.groupCount() >= 4) matcher.group(4) ?: "" else ""
                    
                    // Normalizza the date format from GG/MM/AAAA to YYYY-MM-DD
                    val dateParts = data.split(Regex("[/\\-\\.]"))
                    // The date regex guarantees three parts, so "5/9/2024" becomes "2024-09-05".
                    if (dateParts.size == 3) {
                        val g = dateParts[0].padStart(2, '0')
                        val m = dateParts[1].padStart(2, '0')
                        val y = dateParts[2]
                        val formattedDate = "$y-$m-$g"
                        
                        // The totaleRate set here is replaced for every entry before returning.
                        parsedRate.add(
                            RataAder(
                                id = 0L,
                                cartellaId = cartellaId,
                                numeroRata = numRata,
                                totaleRate = 18,
                                dataScadenza = formattedDate,
                                importo = importo,
                                stato = "DA_SALDARE",
                                dataPagamento = null
                            )
                        )
                    }
                    // Only reached after a pattern finds a match, so each line yields at most one
                    // instalment.
                    break // Match found on this line, skip other patterns
                }
            }
        }
        
        // Deduplicate parsed rate based on number and date
        val uniqueRate = mutableListOf<RataAder>()
        val seenSet = mutableSetOf<String>()
        for (rate in parsedRate) {
            // A key such as "1_2024-09-15" keeps the first occurrence; later ones with the same
            // number and date are dropped even if their amounts differ, and they add nothing to
            // the total.
            val dedupKey = "${rate.numeroRata}_${rate.dataScadenza}"
            if (seenSet.add(dedupKey)) {
                uniqueRate.add(rate)
                totalImporto += rate.importo
            }
        }
        
        if (uniqueRate.isEmpty()) {
            return Pair(null, emptyList())
        }
        
        val cartella = CartellaAder(
            cartellaId = cartellaId,
            descrizione = "Agenzia Entrate Riscossione",
            importoTotale = totalImporto,
            stato = "DA_SALDARE",
            pdfFilename = pdfFile.name
        )
        
        // Each instalment records the plan's count: the highest instalment number read.
        val totaleRate = uniqueRate.maxOf { it.numeroRata }
        // copy gives each kept instalment the same count, for example 12 when instalments 1 to 12
        // were read.
        return Pair(cartella, uniqueRate.map { it.copy(totaleRate = totaleRate) })
    }
}
