package com.solreza.homeagent.data.model

import kotlinx.serialization.Serializable

/**
 * The expenses of a period, as AppDatabaseHelper.getExpensesReport sums them.
 */
@Serializable
data class ExpensesReport(
    val period: String = "month",
    val startDate: String = "",
    val endDate: String = "",
    val totalExpense: Double = 0.0,
    val totalIncome: Double = 0.0,
    val netFlow: Double = 0.0,
    val expensesCount: Int = 0,
    val categoryBreakdown: Map<String, Double> = emptyMap()
)
