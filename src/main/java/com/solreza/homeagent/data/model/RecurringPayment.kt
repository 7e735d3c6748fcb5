/*
 * Holds one recurring payment record that kotlinx.serialization maps to and from snake_case JSON
 * keys; every field except name has a default, so only name must appear in the input.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing, decoding fills in a monthly schedule, end type "none", occurrence zero,
 * active and synced, with serverId, description, endDate and totalOccurrences left null.
 */
@Serializable
data class RecurringPayment(
    val id: Long = 0,
    @SerialName("server_id") val serverId: Long? = null,
    val name: String,
    @SerialName("service_type") val serviceType: String = "rateizzazione",
    val amount: Double = 0.0,
    @SerialName("first_due_date") val firstDueDate: String = "",
    val description: String? = null,
    val frequency: String = "monthly",
    @SerialName("end_type") val endType: String = "none",
    @SerialName("total_occurrences") val totalOccurrences: Int? = null,
    @SerialName("current_occurrence") val currentOccurrence: Int = 0,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    val synced: Boolean = true
)
