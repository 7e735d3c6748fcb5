/*
 * Holds one receipt analysis read through kotlinx.serialization. Several fields can carry the same
 * fact under different names, and the computed getters below choose one value for each fact.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptAnalysisResult(
    val date: String? = null,
    @SerialName("receipt_number") val receiptNumber: String? = null,
    val merchant: String? = null,
    @SerialName("business_name") val businessName: String? = null,
    val description: String? = null,
    val details: String? = null,
    @SerialName("expense_details") val expenseDetails: String? = null,
    val amount: Double = 0.0,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    val type: String = "SPESA",
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("suggested_category") val suggestedCategory: String? = null,
    @SerialName("suggested_category_id") val suggestedCategoryId: Long? = null,
    val filename: String? = null,
    @SerialName("drive_file_id") val driveFileId: String? = null,
    @SerialName("drive_web_link") val driveWebLink: String? = null,
    val items: List<ExpenseDetailItem> = emptyList()
) {
    /**
     * A blank merchant falls back to businessName, which is used even when it is blank; if both
     * are null the result is "".
     */
    val actualMerchant: String get() = merchant?.takeIf { it.isNotBlank() } ?: businessName ?: ""
    /**
     * With amount 0.0 and totalAmount 12.5 the result is 12.5. A negative amount also yields
     * totalAmount.
     */
    val actualAmount: Double get() = if (amount > 0.0) amount else totalAmount
    /**
     * Tries details, then description, then expenseDetails; only the last is used even when blank.
     */
    val actualDetails: String get() = details?.takeIf { it.isNotBlank() } ?: description?.takeIf { it.isNotBlank() } ?: expenseDetails ?: ""
    /**
     * A null or blank paymentMethod yields "Contanti".
     */
    val actualPaymentMethod: String get() = paymentMethod?.takeIf { it.isNotBlank() } ?: "Contanti"
}
