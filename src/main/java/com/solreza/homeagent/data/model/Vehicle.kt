/*
 * Holds one vehicle's odometer readings, service intervals, due dates (kept as nullable strings)
 * and cost amounts, with snake_case JSON key names set through kotlinx.serialization.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and plate must be present when decoding; any other missing key takes its default,
 * so a payload without service_interval_km yields 15000 and absent due dates stay null.
 */
@Serializable
data class Vehicle(
    val id: String,
    val name: String,
    val plate: String,
    @SerialName("current_odometer_km") val currentOdometerKm: Int = 0,
    @SerialName("last_service_km") val lastServiceKm: Int = 0,
    @SerialName("service_interval_km") val serviceIntervalKm: Int = 15000,
    @SerialName("last_service_date") val lastServiceDate: String? = null,
    @SerialName("service_interval_months") val serviceIntervalMonths: Int = 12,
    @SerialName("road_tax_due_date") val roadTaxDueDate: String? = null,
    @SerialName("insurance_due_date") val insuranceDueDate: String? = null,
    @SerialName("inspection_due_date") val inspectionDueDate: String? = null,
    @SerialName("road_tax_amount") val roadTaxAmount: Double = 0.0,
    @SerialName("insurance_amount") val insuranceAmount: Double = 0.0,
    @SerialName("inspection_amount") val inspectionAmount: Double = 79.02,
    @SerialName("service_estimated_amount") val serviceEstimatedAmount: Double = 250.0,
    val synced: Boolean = true
)
