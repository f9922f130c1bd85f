/*
 * Describes how to reach a server: a base URL plus either a token or a username and password. The
 * companion factories set the Type and fill only the matching fields, leaving the others null.
 */
package com.calnevia.live.network

data class PureLiveConnection(
    val baseUrl: String,
    val type: Type,
    val token: String? = null,
    val username: String? = null,
    val password: String? = null
) {
    enum class Type {
        CREDENTIALS,
        TOKEN
    }
    companion object {
        fun fromServiceToken(
            host: String,
            token: String
        ) = PureLiveConnection(host, Type.TOKEN, token = token)

        fun fromCredentials(
            host: String,
            username: String,
            password: String
        ) = PureLiveConnection(host, Type.CREDENTIALS, username = username, password = password)
    }
}
