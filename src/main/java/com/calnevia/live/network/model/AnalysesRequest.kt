/*
 * Lists the analyses to request; each entry gives a type, source media, metadata and parameters
 * under snake_case keys.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class AnalysesRequest(
    val analyses: List<AnalyseRequest>
) {
    data class AnalyseRequest(
        @SerializedName("type")
        val type: String?,

        @SerializedName("meta_data")
        val metaData: Map<String, Any> = emptyMap(),

        @SerializedName("source_media")
        val sourceMedia: List<String>?,

        @SerializedName("params")
        val params: Map<String, Any?> = emptyMap(),
    )
}
