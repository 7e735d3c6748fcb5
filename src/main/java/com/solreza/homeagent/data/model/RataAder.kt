/*
 * Holds one numbered installment of a plan: its due date, amount, payment state, optional payment
 * notice and receipt references, and local versus server ids; the SerialName annotations map the
 * Kotlin properties to snake_case keys in serialized form.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without cartella_id, numero_rata, data_scadenza or importo; other keys may be
 * absent and take their defaults, such as 18 total installments and state "DA_SALDARE".
 */
@Serializable
data class RataAder(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("cartella_id") val cartellaId: String,
    @SerialName("numero_rata") val numeroRata: Int,
    @SerialName("totale_rate") val totaleRate: Int = 18,
    @SerialName("data_scadenza") val dataScadenza: String,
    val importo: Double,
    val stato: String = "DA_SALDARE",
    @SerialName("data_pagamento") val dataPagamento: String? = null,
    @SerialName("pagopa_notice_code") val pagopaNoticeCode: String? = null,
    @SerialName("ricevuta_filename") val ricevutaFilename: String? = null,
    @SerialName("receipt_drive_file_id") val receiptDriveFileId: String? = null,
    @SerialName("receipt_drive_web_link") val receiptDriveWebLink: String? = null,
    val synced: Boolean = true
)
