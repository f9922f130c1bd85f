package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Request model for refreshing Access Token
 */
data class RefreshTokenRequest(
    @SerializedName("expire_token")
    var expireToken: String = ""
)
