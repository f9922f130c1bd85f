/*
 * Models an error body with an optional numeric code, message and details, read from snake_case
 * keys.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("error_code")
    val errorCode: Int?,

    @SerializedName("error_message")
    val errorMessage: String?,

    @SerializedName("error_details")
    val errorDetails: String?,
)
