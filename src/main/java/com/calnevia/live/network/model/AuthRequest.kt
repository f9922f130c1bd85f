/*
 * Nests a nullable email and password inside a credentials object for authentication.
 */
package com.calnevia.live.network.model

data class AuthRequest(
    val credentials: Credentials?
) {
    data class Credentials(
        val email: String?,
        val password: String?
    )
}
