/*
 * Defines a JSON log record that Gson serializes using the @SerializedName keys rather than the
 * Kotlin property names. Each entry has an id, a timestamp, an event name, session ids and an
 * optional Context. Context is one flat bag of nullable fields, and a caller fills only the ones
 * that matter for a given event. Event pairs each wire name with a readable label. toString turns
 * the stored event string back into an Event through Event.find, so the event must hold one of the
 * Event values or printing the entry throws.
 */
package com.calnevia.live.logging

import com.google.gson.annotations.SerializedName
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.network.model.AnalysesRequest
import com.calnevia.live.network.model.Payload

/**
 * The event is kept as a raw String, not an Event, so any text can be stored here, but only the
 * Event values can be printed by toString. scenarioSessionId and actionSessionId default to null;
 * with Gson's default settings, null fields are left out of the JSON.
 */
data class JournalEntry(
    @SerializedName("record_id") val uuid: String,
    @SerializedName("timemark") val timestamp: Long,
    @SerializedName("event") val event: String,
    @SerializedName("context") val context: Context?,
    @SerializedName("session_id") val eventsSessionId: String,
    @SerializedName("scenario_session_id") val scenarioSessionId: String? = null,
    @SerializedName("action_session_id") val actionSessionId: String? = null
) {

    /**
     * An interface with no members; Context is its only implementer in this file.
     */
    interface EntryContext

    /**
     * Every field is nullable and defaults to null, so callers build a context with named
     * arguments for just the fields their event needs. Being a data class, its toString prints
     * every field, nulls included, for example "Context(actions=null, actionType=action_start,
     * ...)". JournalEntry.toString appends exactly that text. multipartFormData and responseBody
     * are typed Any?, so Gson writes them according to whatever runtime object is passed in.
     */
    data class Context(

        @SerializedName("actions") val actions: List<String>? = null,

        @SerializedName("current_action") val actionType: String? = null,

        @SerializedName("attempt_count") val attempts: Attempts? = null,

        @SerializedName("message") val message: String? = null,

        @SerializedName("folder_id") val folderId: String? = null,

        @SerializedName("highlighted") val highlighted: Boolean? = null,

        @SerializedName("payload") val payload: Payload? = null,

        @SerializedName("analyses") val analyses: AnalysesRequest? = null,

        @SerializedName("ml_core_type") val mlCoreType: String? = null,

        @SerializedName("custom_models") val customModels: List<String>? = null,

        @SerializedName("camera_info") val cameraInfo: CameraInfo? = null,

        @SerializedName("camera_resolutions") val cameraResolutions: List<String>? = null,

        @SerializedName("face_count") val faceCount: Int? = null,

        @SerializedName("url") val requestUrl: String? = null,

        @SerializedName("method") val requestMethod: String? = null,

        @SerializedName("parameters") val requestBody: String? = null,

        @SerializedName("multipart_form_data") val multipartFormData: Any? = null,

        @SerializedName("request_id") val traceId: String? = null,

        @SerializedName("response") val responseBody: Any? = null,

        @SerializedName("error_context") val error: ErrorContext? = null,

        @SerializedName("brightness") val brightness: Float? = null,

        @SerializedName("podium_output") val analysisOutput: Map<String, Any?>? = null,

        @SerializedName("video_md5") val videoMD5: String? = null,

        @SerializedName("image_b64") val base64Image: String? = null,

        @SerializedName("analysis_request") val analysisRequest: AnalysisRequest? = null,

        @SerializedName("analysis_type") val analysisType: String? = null,

        @SerializedName("analysis_media") val mediaNamesList: List<String>? = null,

        @SerializedName("model_name") val modelName: String? = null,

        @SerializedName("image_info") val imageInfo: OnDeviceImageInfo? = null,

        @SerializedName("video_info") val onDeviceVideoInfo: OnDeviceVideoInfo? = null,

        @SerializedName("analysis_scores") val scores: List<Float>? = null,

        @SerializedName("total_score") val totalScore: Double? = null,

        @SerializedName("align_face_info") val alignFaceInfo: AlignFaceInfo? = null,

        @SerializedName("success") val isSuccess: Boolean? = null,

        @SerializedName("threshold") val thresholdLimit: Double? = null,

        @SerializedName("rules_version") val rulesVersion: String? = null,

        @SerializedName("request_result") val analysisRequestResult: RequestResult? = null,

        @SerializedName("ab_flags") val abFlags: ABFlags? = null,

        @SerializedName("phone_info") val phoneInfo: Payload.MetaData.PhoneInfo? = null





    ) : EntryContext {
        // Holds four optional counters: single and common, each with a remaining_ twin. Any of
        // them may be null and then drop out of the JSON.
        data class Attempts(
            @SerializedName("remaining_single") val remainingSingle: Int? = null,
            @SerializedName("single") val single: Int? = null,
            @SerializedName("remaining_common") val remainingCommon: Int? = null,
            @SerializedName("common") val common: Int? = null
        )

        // The display, video and preview sizes are whole-number Dimension values. The sensor size
        // and view angles use the Float variant DimensionF.
        data class CameraInfo(
            @SerializedName("display_size") val displaySize: Dimension? = null,
            @SerializedName("video_size") val videoSize: Dimension? = null,
            @SerializedName("preview_size") val previewSize: Dimension? = null,
            @SerializedName("sensor_size") val sensorSize: DimensionF? = null,
            @SerializedName("focal_lengths") val focalLengths: List<Float>? = null,
            @SerializedName("view_angles") val viewAngles: List<DimensionF>? = null,
            @SerializedName("encoders") val encoders: List<String>? = null
        ) {
            /**
             * This is a plain class, not a data class, so it has no generated toString or equals.
             * Inside Context's printed text it shows up as the class name followed by '@' and a
             * hash code, not as its x and y.
             */
            class Dimension(
                @SerializedName("x") val x: Int,
                @SerializedName("y") val y: Int
            )

            /**
             * Like Dimension, it lacks a data-class toString, so the printed Context does not show
             * its values either.
             */
            class DimensionF(
                @SerializedName("x") val x: Float,
                @SerializedName("y") val y: Float
            )
        }

        // Its traceId is serialized under "request_id", the same key Context uses for its own
        // traceId, but one level deeper in the JSON.
        data class ErrorContext(
            @SerializedName("request_id") val traceId: String? = null,
            @SerializedName("error_code") val statusCode: Int? = null
        )

        // Unlike most context types, its lists and folderMeta are non-null and required; only
        // folderId may be null.
        data class AnalysisRequest(
            @SerializedName("analyses") val analyses: List<Analysis>,
            @SerializedName("media") val media: List<Media>,
            @SerializedName("folder_meta") val folderMeta: Map<String, String>,
            @SerializedName("folder_id") val folderId: String?
        ) {
            /**
             * Refers to media by plain strings, while full media records with tag, path and name
             * live in the Media list next to it.
             */
            data class Analysis(
                @SerializedName("type") val type: String,
                @SerializedName("mode") val mode: String,
                @SerializedName("media") val media: List<String>
            )

            data class Media(
                @SerializedName("tag") val tag: String,
                @SerializedName("path") val path: String,
                @SerializedName("name") val name: String
            )
        }

        // Its file size key is the camelCase "fileSize", unlike the snake_case keys used
        // elsewhere, and its bitrate and duration are strings.
        data class VideoInfo(
            @SerializedName("bitrate") val bitrate: String?,
            @SerializedName("duration") val duration: String?,
            @SerializedName("encoder") val encoder: String?,
            @SerializedName("frames") val frames: Int?,
            @SerializedName("profile") val profile: Int?,
            @SerializedName("level") val level: Int?,
            @SerializedName("fileSize") val fileSize: Long?
        )

        /* on-device events contexts */

        data class AlignFaceInfo(
            @SerializedName("image_info") val inputInfo: OnDeviceImageInfo?,
            @SerializedName("face_landmarks") val outputLandmarks: List<List<Double>>
        )

        // Its JSON keys differ from the property names: hash is "md5", type is "extension",
        // sizeBytes is "length" and resolution is "size". Match on these keys when reading logs.
        data class OnDeviceImageInfo(
            @SerializedName("name") val name: String,
            @SerializedName("md5") val hash: String,
            @SerializedName("extension") val type: String,
            @SerializedName("length") val sizeBytes: Long,
            @SerializedName("size") val resolution: String
        )

        // Unlike the image info, hash may be null here. The frame timestamps, in microseconds, go
        // out under "frames_ts".
        data class OnDeviceVideoInfo(
            @SerializedName("name") val name: String,
            @SerializedName("md5") val hash: String?,
            @SerializedName("duration") val durationMillis: Long,
            @SerializedName("size") val resolution: String,
            @SerializedName("length") val sizeBytes: Long,
            @SerializedName("frames_ts") val usedTimeMicrosecondsArray: List<Long>
        )
    }

    /**
     * value is the wire string stored in JournalEntry.event and matched by find. string is the
     * readable label printed by JournalEntry.toString.
     */
    enum class Event(val value: String, val string: String) {

        SESSION_INIT("liveness_session_initialization", "SDK initialized"),
        CHECK_START("liveness_check_start", "Liveness check started"),
        ACTION_START("action_start", "Action started"),
        ACTION_FAILED("action_failed", "Action failed"),
        ACTION_RESTART("action_restart", "Action restarted"),
        ACTION_FINISH("action_finish", "Action finished"),
        CHECK_FINISH("liveness_check_finish", "Liveness check finished"),

        ACTION_FACE_POSITION_RECOMMENDATION(
            "action_face_position_recommendation",
            "Face position recommendation"
        ),

        ACTION_RECORD_START("action_record_start", "Action record started"),
        ACTION_RECORD_FINISH("action_record_finish", "Action record finished"),
        ACTION_RECORD_SAVED("action_record_saved", "Action record saved"),

        ACTION_PREPARING_TIMEOUT("action_preparing_timeout", "Action preparing timeout"),

        REQUEST("request", "Request"),
        RESPONSE("response", "Response"),

        ERROR("error", "Error"),

        BRIGHTNESS_CHANGED("brightness_changed", "Brightness changed"),

        CAMERA_RESOLUTIONS("camera_resolutions", "Camera resolutions"),

        LOG("log", "Log"),

        ANALYSIS_REQUEST_RUN("analysis_request_run", "Analysis launch"),

        HYBRID_ANALYSIS_START("hybrid_analysis_start", "Hybrid analysis start"),

        ON_DEVICE_ANALYSIS_START("on_device_analysis_start", "Starting the analysis"),
        ON_DEVICE_VIDEO_INFO("on_device_video_info", "Video information"),
        ON_DEVICE_IMAGE_INFO("on_device_image_info", "Image information"),
        ON_DEVICE_ALIGN_FACE(
            "on_device_align_face",
            "Face alignment before starting the Biometry analysis"
        ),
        /**
         * The wire value does not follow the constant name: ON_DEVICE_ANALYSIS_RESULT is written
         * as "on_device_model_result".
         */
        ON_DEVICE_ANALYSIS_RESULT("on_device_model_result", "Analysis result"),
        ON_DEVICE_ERROR("on_device_error", "Analysis error"),


        ANALYSIS_REQUEST_RESULT("analysis_request_result", "Request result"),

        ANALYSIS_REQUEST_FAILURE("analysis_request_failure", "Request failure"),

        UPDATE_AB_FLAGS("update_ab_flags", "Update AB flags"),

        /**
         * Likewise, EMULATOR_CHECKER is written as "emulator_checker_result", so find needs that
         * full string.
         */
        EMULATOR_CHECKER("emulator_checker_result", "Emulator checker result");

        companion object {
            /**
             * Scans the constants in declaration order and returns the first whose value matches.
             * For example, find("action_start") gives ACTION_START. first throws
             * NoSuchElementException when nothing matches, and values() builds a fresh array on
             * every call.
             */
            fun find(value: String) = values().first { it.value == value }
        }
    }

    /**
     * Builds the readable label, a newline and, only when a context exists, "context:" followed by
     * the context's data-class text. For example, an ACTION_START entry without context prints
     * "Action started" followed by a newline.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        // This lookup throws if event is not one of the Event values, so printing such an entry
        // fails instead of falling back to the raw string.
        builder.append(Event.find(event).string)
        builder.append("\n")
        if (context != null) {
            builder.append("context:")
            // append(Any) calls the context's toString, which is the generated data-class form
            // listing every field.
            builder.append(context)
        }
        return builder.toString()
    }
}
