/*
 * Holds one record that kotlinx.serialization reads from or writes to JSON, mapping snake_case
 * keys onto Kotlin properties.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only cartella_id is required when decoding; any other missing key takes its default, so a record
 * without stato reads as IN_CORSO and one without synced counts as synced.
 */
@Serializable
data class CartellaAder(
    @SerialName("cartella_id")      val cartellaId: String,
    val descrizione: String? = null,
    val ente: String? = null,
    @SerialName("importo_totale")   val importoTotale: Double = 0.0,
    val stato: String = "IN_CORSO",
    @SerialName("due_date")         val dueDate: String? = null,
    @SerialName("pagopa_notice_code") val pagopaNoticeCode: String? = null,
    @SerialName("pdf_filename")     val pdfFilename: String? = null,
    @SerialName("ricevuta_filename") val ricevutaFilename: String? = null,
    val synced: Boolean = true
)
