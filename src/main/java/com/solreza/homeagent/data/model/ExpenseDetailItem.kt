/*
 * Holds one serializable line item of an expense, linked to its parent expense by expense id.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key decodes it as zero, null or an empty
 * string.
 */
@Serializable
data class ExpenseDetailItem(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("expense_id") val expenseId: Long = 0,
    val description: String = "",
    val amount: Double = 0.0
)
