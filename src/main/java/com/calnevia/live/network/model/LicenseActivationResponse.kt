/*
 * Carries the three strings Gson reads from a JSON reply's activationToken, message and code keys.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class LicenseActivationResponse (

    @SerializedName("activationToken")
    val activationToken: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("code")
    val code: String,




)
