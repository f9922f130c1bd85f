package com.calnevia.live.network.api

import com.calnevia.live.network.model.IncrementAttributesRequest
import com.calnevia.live.network.model.LicenseActivationRequest
import com.calnevia.live.network.model.LicenseActivationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The online licence server: activates a licence key on this device and counts meter attribute
 * uses.
 */
internal interface PureLiveLicenseAPI {
    /**
     * Returns the raw Response, so an error status comes back as a response to read rather than as
     * an exception.
     */
    @POST("v3/activations")
    suspend fun activate(@Body request: LicenseActivationRequest): Response<LicenseActivationResponse>

    /**
     * With no Response wrapper, a non-2xx reply throws an HttpException from this call.
     */
    @POST("v3/meter-attributes/{id}/increment")
    suspend fun incrementAttribute(@Path("id") meterAttributeId: String, @Body request: IncrementAttributesRequest)
}
