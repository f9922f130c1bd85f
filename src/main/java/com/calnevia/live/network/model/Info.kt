/*
 * Holds media metadata that Gson parses from JSON, grouped into four renditions: thumbnail,
 * original, preview and video. A rendition missing from the JSON leaves its property null.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class Info(
    val thumb: ThumbResponse?,
    val original: OriginalResponse?,
    val preview: PreviewResponse?,
    val video: VideoResponse?
) {
    data class ThumbResponse(
        @SerializedName("FPS") val FPS: Double?,
        val md5: String?,
        val size: Int?,
        val width: Int?,
        val height: Int?,
        val duration: Double?,
        @SerializedName("mime-type") val mimeType: String?
    )
    data class PreviewResponse(
        @SerializedName("FPS") val FPS: Double?,
        val md5: String?,
        val size: Int?,
        val width: Int?,
        val height: Int?,
        val duration: Double?,
        @SerializedName("mime-type") val mimeType: String?
    )
    data class OriginalResponse(
        @SerializedName("FPS") val FPS: Double?,
        val md5: String,
        val size: Int?,
        val width: Int?,
        val height: Int?,
        val duration: Double?,
        @SerializedName("mime-type") val mimeType: String?
    )
    /**
     * Unlike the other three classes, this one has no mime type, reads FPS and duration as Float,
     * and reads size as Long.
     */
    data class VideoResponse(
        val FPS: Float?,
        val md5: String?,
        val size: Long?,
        val width: Int?,
        val height: Int?,
        val duration: Float?
    )
}
