/*
 * Groups four record counts with a timestamp string as immutable values.
 */
package com.solreza.homeagent.data.sync

data class SyncSummary(
    val billsCount: Int,
    val vehiclesCount: Int,
    val aderCartelleCount: Int,
    val aderRateCount: Int,
    val timestamp: String
)
