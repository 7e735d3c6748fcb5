/*
 * Holds one notification decoded by kotlinx.serialization from snake_case JSON keys; defaults fill
 * any missing field, and the read flag stays an integer.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteNotification(
    val id: Long = 0,
    val title: String = "",
    val message: String = "",
    val category: String = "system",
    @SerialName("item_id") val itemId: String? = null,
    @SerialName("is_read") val isRead: Int = 0,  // 0 = unread, any other value = read
    @SerialName("created_at") val createdAt: String? = null
) {
    /**
     * Gives true for 1, 2 or -1.
     */
    fun isReadBoolean(): Boolean = isRead != 0
}
