/*
 * Holds an authentication result: a numeric session id and access token, plus optional expiry
 * fields and an embedded user profile, each mapped from a snake_case JSON key.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only sessionId and accessToken lack defaults, so building this in Kotlin needs just those two,
 * and the other fields start as null.
 */
data class AuthResponse(
    @SerializedName("session_id")
    val sessionId: Int,

    @SerializedName("user_id")
    val userId: String? = null,

    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("expire_token")
    val expireToken: String? = null,

    @SerializedName("expire_date")
    val expireDate: Double? = null,

    @SerializedName("user")
    val user: User? = null
){
    data class User(
        @SerializedName("user_id")
        val userId: String,

        @SerializedName("user_type")
        val userType: String?,

        @SerializedName("first_name")
        val firstName: String?,

        @SerializedName("last_name")
        val lastName: String?,

        @SerializedName("middle_name")
        val middleName: String?,

        @SerializedName("email")
        val email: String?,

        @SerializedName("company_id")
        val companyId: String?,

        @SerializedName("is_admin")
        val isAdmin: Boolean?,

        @SerializedName("is_service")
        val isService: Boolean?,

    )
}
