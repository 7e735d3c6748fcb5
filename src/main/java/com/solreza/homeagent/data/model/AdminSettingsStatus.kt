/*
 * Carries four boolean flags, each mapped to a snake_case JSON key by kotlinx.serialization.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from decoded JSON leaves its flag at the default, true.
 */
@Serializable
data class AdminSettingsStatus(
    @SerialName("gmail_enabled") val gmailEnabled: Boolean = true,
    @SerialName("google_tasks_enabled") val googleTasksEnabled: Boolean = true,
    @SerialName("moneylover_enabled") val moneyloverEnabled: Boolean = true,
    @SerialName("google_drive_enabled") val googleDriveEnabled: Boolean = true
)
