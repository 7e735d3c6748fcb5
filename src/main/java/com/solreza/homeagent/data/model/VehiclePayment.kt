/*
 * Holds one vehicle payment that kotlinx.serialization maps to and from JSON, using snake_case
 * keys for multiword fields; only vehicleId, paymentType, amount and paymentDate lack defaults, so
 * decoding fails without them.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VehiclePayment(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("vehicle_id") val vehicleId: String,
    @SerialName("payment_type") val paymentType: String,
    val amount: Double,
    @SerialName("payment_date") val paymentDate: String,
    val km: Int? = null,
    val description: String? = null,
    @SerialName("receipt_filename") val receiptFilename: String? = null,
    @SerialName("receipt_drive_file_id") val receiptDriveFileId: String? = null,
    @SerialName("receipt_drive_web_link") val receiptDriveWebLink: String? = null,
    val synced: Boolean = true
)
