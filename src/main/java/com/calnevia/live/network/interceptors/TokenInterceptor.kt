package com.calnevia.live.network.interceptors

import com.calnevia.live.network.api.PureLiveAPI
import com.calnevia.live.network.model.RefreshTokenRequest
import com.calnevia.live.network.model.Token
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.HttpException
import java.io.IOException

internal class TokenInterceptor(private val nonAuthAPI: PureLiveAPI, @Volatile private var token: Token) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        // Refreshes before the request when the token is near expiry, except for the A/B config
        // endpoint. One refresh runs at a time, so each uses the refresh token of the one before.
        synchronized(this) {
            if (isTokenRefreshNeeded(chain.request().url()) && isTokenExpired(token)) {
                // Blocks the OkHttp thread until the refresh call returns; a refused refresh fails
                // the call as an IOException, which OkHttp hands to the caller.
                val response = try { runBlocking(Dispatchers.IO) {
                    val currentAccessToken = token.accessToken
                    val expireToken = token.expireToken
                    // Cannot be null here because isTokenExpired returns false when expireToken is
                    // null.
                    val refreshTokenRequest = RefreshTokenRequest(expireToken!!)
                    val response = nonAuthAPI.refreshToken(currentAccessToken, refreshTokenRequest)
                    response
                } } catch (e: HttpException) {
                    throw IOException(e)
                }

                token = Token(
                    accessToken = response.accessToken,
                    expireToken = response.expireToken,
                    expireDate = response.expireDate?.toLong(),
                )
            }
        }

        // Replaces any existing access-token header instead of adding a duplicate.
        val requestBuilder = chain.request().newBuilder().header("X-Forensic-Access-Token", token.accessToken)

        return chain.proceed(requestBuilder.build())
    }

    private fun isTokenRefreshNeeded(url: HttpUrl): Boolean {
        val shouldTokenBeRefreshed = url.toString().endsWith("/api/ab-testings-configs")
        return shouldTokenBeRefreshed.not()
    }

    private fun isTokenExpired(token: Token?): Boolean {
        // Tokens lacking an expiry token or date are treated as never expiring.
        if (token?.expireToken == null || token.expireDate == null) return false

        val currentTimestamp = System.currentTimeMillis() / 1000
        // Seconds-based; e.g. expireDate 10000 and now 5500 gives 4500 <= 5000, so it counts as
        // expired.
        return (token.expireDate ?: return false) - currentTimestamp <= 5000
    }
}
