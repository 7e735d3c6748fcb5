/*
 * Describes a bill as a kotlinx.serialization data class whose serverId and dueDate use snake_case
 * JSON keys.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts objects with missing keys; serverId then stays
 * null.
 */
@Serializable
data class PendingDeletedBill(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    val provider: String = "",
    @SerialName("due_date") val dueDate: String = "",
    val amount: Double = 0.0,
)
