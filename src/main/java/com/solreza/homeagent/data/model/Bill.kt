/*
 * Holds one bill as a serializable record that maps most properties to snake_case JSON keys, with
 * a local id beside a nullable server id, dates kept as plain strings, and a synced flag.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only provider and dueDate lack defaults, so decoding fails with a missing-field error if either
 * key is absent. Any other key may be left out: a payload without service_type yields serviceType
 * "luce". The id and synced properties have no SerialName, so they use their own names as JSON
 * keys.
 */
@Serializable
data class Bill(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("provider") val provider: String,
    @SerialName("service_type") val serviceType: String = "luce",
    @SerialName("reference_period") val referencePeriod: String? = null,
    @SerialName("amount") val amount: Double = 0.0,
    @SerialName("due_date") val dueDate: String,
    @SerialName("consumption_details") val consumptionDetails: String? = null,
    @SerialName("invoice_number") val invoiceNumber: String? = null,
    @SerialName("pdf_filename") val pdfFilename: String? = null,
    @SerialName("receipt_filename") val receiptFilename: String? = null,
    @SerialName("is_paid") val isPaid: Boolean = false,
    @SerialName("payment_date") val paymentDate: String? = null,
    @SerialName("recurring_payment_id") val recurringPaymentId: Long? = null,
    @SerialName("description") val description: String? = null,
    @SerialName("drive_file_id") val driveFileId: String? = null,
    @SerialName("drive_web_link") val driveWebLink: String? = null,
    @SerialName("receipt_drive_file_id") val receiptDriveFileId: String? = null,
    @SerialName("receipt_drive_web_link") val receiptDriveWebLink: String? = null,
    val synced: Boolean = true,
)
