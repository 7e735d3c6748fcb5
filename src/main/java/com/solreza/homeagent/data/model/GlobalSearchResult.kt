/*
 * Carries one global search response, the query, a total count and per-category result lists, with
 * defaults so any missing key decodes as empty or zero.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalResults is read as sent, not computed from the list sizes.
 */
@Serializable
data class GlobalSearchResult(
    val query: String = "",
    @SerialName("total_results") val totalResults: Int = 0,
    val bills: List<Bill> = emptyList(),
    val vehicles: List<Vehicle> = emptyList(),
    @SerialName("vehicle_payments") val vehiclePayments: List<VehiclePayment> = emptyList(),
    @SerialName("cartelle_ader") val cartelleAder: List<CartellaAder> = emptyList(),
    @SerialName("rate_ader") val rateAder: List<RataAder> = emptyList(),
    val expenses: List<ExpenseItem> = emptyList(),
)
