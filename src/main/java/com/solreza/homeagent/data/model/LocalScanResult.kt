/*
 * Serializable scan outcome with a success flag and a message; both counts default to zero when
 * left out.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalScanResult(
    val success: Boolean,
    val message: String,
    val newBillsCount: Int = 0,
    val scannedEmailsCount: Int = 0
)
