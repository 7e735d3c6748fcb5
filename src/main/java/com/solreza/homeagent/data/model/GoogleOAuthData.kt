/*
 * Carries OAuth client credentials and a refresh token under snake_case JSON keys.
 */
package com.solreza.homeagent.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email and searchQuery have defaults, so decoding fails if any of the three credential keys is
 * missing.
 */
@Serializable
data class GoogleOAuthData(
    @SerialName("client_id") val clientId: String,
    @SerialName("client_secret") val clientSecret: String,
    @SerialName("refresh_token") val refreshToken: String,
    val email: String? = null,
    @SerialName("search_query") val searchQuery: String = ""
)
