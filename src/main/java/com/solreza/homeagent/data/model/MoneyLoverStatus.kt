/*
 * Serializable status whose defaults describe an enabled but unconnected state with no email or
 * wallet set.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MoneyLoverStatus(
    val connected: Boolean = false,
    val enabled: Boolean = true,
    val email: String? = null,
    val wallet: String? = null
)
