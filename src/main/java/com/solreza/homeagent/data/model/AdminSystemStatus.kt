/*
 * Status snapshot grouping Google, MoneyLover and settings sub-statuses, with a default value for
 * each field.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; when decoding, any field missing from the input
 * takes its default.
 */
@Serializable
data class AdminSystemStatus(
    val version: String = "2.0.0",
    val port: Int = 8080,
    val google: GoogleStatus = GoogleStatus(),
    val moneylover: MoneyLoverStatus = MoneyLoverStatus(),
    val settings: AdminSettingsStatus = AdminSettingsStatus()
)
