/*
 * Describes an analysis record as it arrives in JSON, with Gson's SerializedName mapping
 * snake_case keys onto Kotlin properties, while unannotated keys such as type and state match by
 * property name. The ResultsDataResponse score shape appears both on the analysis and on each
 * result media entry. Every property is nullable, so a key absent from the payload reads as null.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so constructing this with no arguments is valid.
 */
data class AnalysesResponse(
    @SerializedName("time_created")
    val timeCreated: Double? = null,
    @SerializedName("time_updated")
    val timeUpdated: Double? = null,
    @SerializedName("analyse_id")
    val analyseId: String? = null,
    @SerializedName("folder_id")
    val folderId: String? = null,
    val type: String? = null,
    val state: String? = null,
    @SerializedName("results_data")
    val resultsData: ResultsDataResponse? = null,
    @SerializedName("source_media")
    val sourceMedia: List<SourceMediaResponse>? = null,
    @SerializedName("results_media")
    val resultsMedia: List<ResultsMediaResponse>? = null,
    @SerializedName("resolution_status")
    val resolutionStatus: String? = null,
    @SerializedName("meta_data")
    val metaData: Map<String, Any>? = null,
    val resolution: String? = null,
    @SerializedName("error_code")
    val errorCode: Int? = null,
    @SerializedName("error_message")
    val errorMessage: String? = null,
    @SerializedName("error_details")
    val errorDetails: String? = null,
) {
    /**
     * One result media entry of an analysis; its resultsData carries the same score fields as the
     * top level, but for this entry only.
     */
    data class ResultsMediaResponse(
        @SerializedName("media_association_id")
        val mediaAssociationId: Int? = null,
        @SerializedName("analyse_id")
        val analyseId: String? = null,
        @SerializedName("media_association_type")
        val mediaAssociationType: String? = null,
        @SerializedName("source_image_id")
        val sourceImageId: String? = null,
        @SerializedName("source_video_id")
        val sourceVideoId: String? = null,
        @SerializedName("results_data")
        val resultsData: ResultsDataResponse? = null
    )

    /**
     * Exact, case-sensitive match, so a null state or any other value, for example "processing",
     * yields false.
     */
    internal fun isProcessing() = state == "PROCESSING"

    /**
     * confidenceBiometry is filled from the JSON key min_confidence, not from a key named after
     * the property.
     */
    data class ResultsDataResponse(
        @SerializedName("time_created")
        val timeCreated: Double? = null,
        @SerializedName("time_updated")
        val timeUpdated: Double? = null,
        @SerializedName("confidence_spoofing")
        val confidenceSpoofing: Double? = null,
        @SerializedName("min_confidence")
        val confidenceBiometry: Double? = null,
    )

    /**
     * Unlike the other classes, these properties have no defaults, so building one in code means
     * passing every argument, nulls included.
     */
    data class SourceMediaResponse(
        @SerializedName("time_created")
        val timeCreated: Double?,
        @SerializedName("time_updated")
        val timeUpdated: Double?,
        @SerializedName("media_id")
        val mediaId: String?,
        @SerializedName("media_type")
        val mediaType: String?,
        val info: Info?,
        @SerializedName("original_name")
        val originalName: String?,
        @SerializedName("image_id")
        val imageId: String?,
        @SerializedName("original_url")
        val originalUrl: String?,
        @SerializedName("thumb_url")
        val thumbUrl: String?,
    )
}
