package com.calnevia.live.network.model

/**
 * Access token model.
 *
 * @property accessToken Access token for making API calls to the server.
 * @property expireToken Token for getting a new access token.
 * @property expireDate Timestamp of the token expire date.
 */
data class Token(
    val accessToken: String,
    val expireToken: String? = null,
    val expireDate: Long? = null
)
