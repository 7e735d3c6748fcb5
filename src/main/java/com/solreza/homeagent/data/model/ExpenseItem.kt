/*
 * Holds one expense record as a kotlinx.serialization data class, mapping its multi-word
 * properties to snake_case keys and keeping both a local id and an optional server id.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date has no default, so decoding fails if the date key is missing; any other missing key
 * takes its default, such as type SPESA, amount 0.0 and payment method Contanti.
 */
@Serializable
data class ExpenseItem(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    val date: String,
    val type: String = "SPESA",
    val amount: Double = 0.0,
    @SerialName("category_id") val categoryId: Long? = null,
    @SerialName("category_name") val categoryName: String? = null,
    val merchant: String? = null,
    val description: String? = null,
    val details: String? = null,
    @SerialName("receipt_number") val receiptNumber: String? = null,
    @SerialName("payment_method") val paymentMethod: String = "Contanti",
    @SerialName("attachment_filename") val attachmentFilename: String? = null,
    @SerialName("drive_file_id") val driveFileId: String? = null,
    @SerialName("drive_web_link") val driveWebLink: String? = null,
    @SerialName("sync_moneylover") val syncMoneylover: Boolean = true,
    @SerialName("moneylover_trans_id") val moneyloverTransId: String? = null,
    val items: List<ExpenseDetailItem> = emptyList(),
    val synced: Boolean = true
)
