/*
 * Declares the suspend Retrofit calls to the server: sign-in and token refresh, event upload,
 * folder creation and deletion, media upload and listing, analysis requests and polling, and A/B
 * configuration. Folders are the central resource, and their media and analyses are reached
 * through the folder_id path segment. Each call returns the parsed body directly, so a non-2xx
 * reply makes Retrofit throw HttpException rather than return a value. Gson maps request and
 * response bodies to the model classes.
 */
package com.calnevia.live.network.api

import com.calnevia.live.customization.ABFlags
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.network.model.AddFolderResponse
import com.calnevia.live.network.model.AnalysesRequest
import com.calnevia.live.network.model.AnalysesResponse
import com.calnevia.live.network.model.AuthRequest
import com.calnevia.live.network.model.AuthResponse
import com.calnevia.live.network.model.EventSessionsRequest
import com.calnevia.live.network.model.FoldersResponse
import com.calnevia.live.network.model.Media
import com.calnevia.live.network.model.RefreshTokenRequest

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

internal interface PureLiveAPI {
    @Throws(PureLiveException::class)
    @POST("api/authorize/auth")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun auth(@Body authRequest: AuthRequest): AuthResponse

    /**
     * The current access token goes in the X-Forensic-Access-Token header and the refresh token in
     * the JSON body, and the reply has the same shape as the one from auth.
     */
    @POST("api/authorize/refresh")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun refreshToken(
        @Header("X-Forensic-Access-Token") token: String,
        @Body refreshToken: RefreshTokenRequest
    ): AuthResponse

    /**
     * With no return type, Retrofit discards the response body and only the status matters.
     */
    @POST("api/event_sessions")
    suspend fun uploadEvents(@Body events: EventSessionsRequest)

    @POST("api/folders")
    @Multipart
    suspend fun addFolder(@Part multiFile: MultipartBody.Part): AddFolderResponse

    @GET("api/folders/{folder_id}/")
    suspend fun getFolder(
        @Path("folder_id") id: String
    ): FoldersResponse

    /**
     * Retrofit leaves out a null contentPart, so media can be uploaded with the file part alone.
     */
    @POST("api/folders/{folder_id}/media")
    @Multipart
    suspend fun uploadMediaToFolderWithSpecificId(
        @Path("folder_id") id: String,
        @Part multiFile: MultipartBody.Part,
        @Part contentPart: MultipartBody.Part?
    ): List<Media>

    @DELETE("api/folders/{folder_id}")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun deleteFolder(
        @Path("folder_id") id: String
    )

    @GET("api/folders/{folder_id}/media/")
    suspend fun getFolderMedia(
        @Path("folder_id") id: String
    ): List<Media>

    @POST("api/folders/{folder_id}/analyses")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun addFolderAnalyzes(
        @Path("folder_id") id: String,
        @Body analyzeRequest: AnalysesRequest
    ): List<AnalysesResponse>

    @GET("api/folders/{folder_id}/analyses")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun getAnalyzesForFolder(
        @Path("folder_id") id: String
    ): List<AnalysesResponse>

    /**
     * Fetches one analysis by its own id without naming its folder, which suits polling a single
     * result.
     */
    @GET("api/analyses/{analyse_id}")
    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    suspend fun getAnalysis(
        @Path("analyse_id") id: String
    ): AnalysesResponse
    /**
     * Gson maps the response JSON directly into ABFlags.
     */
    @GET("api/ab-testings-configs")
    suspend fun getABTestingConfiguration(): ABFlags
}
