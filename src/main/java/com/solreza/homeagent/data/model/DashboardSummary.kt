/*
 * Serializable dashboard totals for pending bills, vehicle deadlines and tax installments, each
 * defaulting to zero.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input that omits any of these keys.
 */
@Serializable
data class DashboardSummary(
    val pendingBillsCount: Int = 0,
    val pendingBillsAmount: Double = 0.0,
    val upcomingVehicleDeadlines: Int = 0,
    val upcomingTaxInstallments: Int = 0,
    val totalPendingAmount: Double = 0.0
)
