/*
 * Holds optional feature flags that Gson reads from JSON, each property taking the key named in
 * its SerializedName annotation. Top-level flags default to null, so a missing key leaves a flag
 * null. Nested types group attempt counts, recording settings and podium rules.
 */
package com.calnevia.live.customization

import com.google.gson.annotations.SerializedName

data class ABFlags(
    @SerializedName("attempts_count")
    val attemptsCount: AttemptsCount? = null,

    @SerializedName("short_action_duration")
    val shortActionDuration: Int? = null,

    @SerializedName("log_level")
    val logLevel: String? = null,

    @SerializedName("record_settings")
    val recordSettings: RecordSettings? = null,

    @SerializedName("save_failed_align_video")
    val saveFailedAlignVideo: Boolean? = null,

    @SerializedName("save_failed_action_video")
    val saveFailedActionVideo: Boolean? = null,

    @SerializedName("disable_mediarecorder")
    val disallowMultipleOutputs: Boolean? = null,

    @SerializedName("optimize_semi_planar")
    val optimizeSemiPlanar: Boolean? = null,

    @SerializedName("send_best_shot")
    val sendBestShot: Boolean? = null,

    @SerializedName("send_ondevice_frames")
    val sendOnDeviceFrames: Boolean? = null,

    @SerializedName("podium_rules")
    val podiumRules: PodiumRules? = null
) {
    /**
     * Two attempt counts under the keys common and single; either may be null.
     */
    data class AttemptsCount(
        @SerializedName("common")
        val common: Int?,

        @SerializedName("single")
        val single: Int?
    )

    /**
     * Both the bitrate and the resolution may be null.
     */
    data class RecordSettings(
        @SerializedName("bitrate")
        val bitrate: Int?,

        @SerializedName("resolution")
        val resolution: Resolution?
    ) {
        /**
         * Width and height are declared non-null, unlike the other numeric settings.
         */
        data class Resolution(
            @SerializedName("width")
            val width: Int,

            @SerializedName("height")
            val height: Int
        )
    }
    /**
     * The payload is kept as text from the base_64 key and is not decoded here.
     */
    data class PodiumRules(
        @SerializedName("version")
        val version: String,

        @SerializedName("base_64")
        val base64: String
    )
}
