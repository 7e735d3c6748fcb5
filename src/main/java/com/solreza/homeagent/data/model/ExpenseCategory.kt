/*
 * Describes one expense category as a kotlinx-serializable record, pairing a local id with an
 * optional server id and a synced flag.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded JSON, and server_id and is_default are read from
 * snake_case keys.
 */
@Serializable
data class ExpenseCategory(
    val id: Long = 0, // local
    @SerialName("server_id")
    val serverId: Long? = null,
    val name: String,
    val icon: String = "receipt",
    val color: String = "#3B82F6",
    @SerialName("is_default")
    val isDefault: Boolean = false,
    val synced: Boolean = true
)
