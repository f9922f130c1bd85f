package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Payload of the online activation token: the activation id, the suspension flag, the issue and
 * expiry times in epoch seconds, and the licence's features (lmd) and meter attributes (lma) as
 * JSON text.
 */
data class OnlineLicensePayload(
    @SerializedName("aid") val aid: String,
    @SerializedName("suspended") val suspended: Boolean,
    @SerializedName("iat") val iat: Long,
    @SerializedName("eat") val eat: Long,
    @SerializedName("lmd") val lmd: String,
    @SerializedName("lma") val lma: String
)
