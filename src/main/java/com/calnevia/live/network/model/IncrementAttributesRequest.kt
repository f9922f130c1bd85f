/*
 * Models a request body for incrementing attributes of one activation, product and account.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * increment is 1 unless given; JSON keys match property names.
 */
data class IncrementAttributesRequest(
    @SerializedName("activationId") val activationId: String,
    @SerializedName("productId") val productId: String,
    @SerializedName("accountId") val accountId: String,
    @SerializedName("increment") val increment: Int = 1
)
