/*
 * Describes a Google connection state and per-service toggles, serialized under snake_case keys.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so an empty object decodes as disconnected with mail, tasks and drive
 * enabled.
 */
@Serializable
data class GoogleStatus(
    val connected: Boolean = false,
    val email: String? = null,
    @SerialName("mail_enabled") val mailEnabled: Boolean = true,
    @SerialName("tasks_enabled") val tasksEnabled: Boolean = true,
    @SerialName("drive_enabled") val driveEnabled: Boolean = true
)
