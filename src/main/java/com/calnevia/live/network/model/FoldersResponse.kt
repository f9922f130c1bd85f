/*
 * Holds one folder record as Gson reads it from JSON, each @SerializedName mapping a snake_case
 * key onto a camelCase property, with nested MetaData and Media types carrying further detail.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only timeCreated and media are declared non-nullable; every other property is nullable with a
 * null default, so callers must handle absent resolution, archive and metadata fields.
 */
data class FoldersResponse(


    @SerializedName("time_created")
    val timeCreated: Double,

    @SerializedName("time_updated")
    val timeUpdated: Double? = null,

    @SerializedName("meta_data")
    val metaData: MetaData? = null,

    @SerializedName("folder_id")
    val folderId: String? = null,

    @SerializedName("resolution_time")
    val resolutionTime: String? = null,

    @SerializedName("resolution_status")
    val resolutionStatus: String? = null,

    @SerializedName("resolution_endpoint")
    val resolutionEndpoint: String? = null,

    @SerializedName("resolution_state_hash")
    val resolutionStateHash: String? = null,

    @SerializedName("resolution_comment")
    val resolutionComment: String? = null,

    @SerializedName("resolution_suggest")
    val resolutionSuggest: String? = null,

    @SerializedName("is_archive")
    val isArchive: Boolean? = null,

    @SerializedName("media")
    val media: List<Media>,

    )
