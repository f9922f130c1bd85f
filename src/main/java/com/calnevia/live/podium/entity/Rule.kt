/*
 * Holds one threshold rule built by Gson from configuration. Its transformation and operator
 * fields are parsed by custom adapters, and sub_rules nests further rules of the same shape.
 * getHintOutput turns the rule's message_key and animation_key into a user hint: a string resource
 * plus an optional icon taken from the SDK's face frame customization.
 */
package com.calnevia.live.podium.entity

import com.google.gson.annotations.JsonAdapter
import com.calnevia.live.R
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.customization.Icon

internal data class Rule(
    val output: List<String>,
    @JsonAdapter(TransformationsAdapter::class)
    val transformation: List<Transformation>,
    @JsonAdapter(OperatorAdapter::class)
    val operator: Operator?,
    val threshold: Float,
    val message_key: String,
    val animation_key: String?,
    val sub_rules: List<Rule>?
) {
    /**
     * A hint exists only when message_key maps to a string resource. The icon is optional, so an
     * unknown or null animation_key still yields a hint without an icon, while an unknown
     * message_key gives null even if the icon matches.
     */
    fun getHintOutput(): AnalysisResult.Hint? {
        return getMessageResId()?.let {
            AnalysisResult.Hint(it, getHintIcon())
        }
    }

    /**
     * Keys match exactly and are case-sensitive, and any key not listed returns null.
     */
    fun getMessageResId(): Int? {
        return when (message_key) {
            "too_many_faces" -> R.string.action_hint_too_many_faces
            "too_close" -> R.string.action_hint_too_close
            "too_far" -> R.string.action_hint_too_far
            "not_central_x" -> R.string.action_hint_not_central_x
            "not_central_y" -> R.string.action_hint_not_central_y
            "overexposed_face_and_background" -> R.string.action_hint_overexposed_face_and_background
            "overexposed_face_and_dark_background" -> R.string.action_hint_overexposed_face_and_dark_background
            "bright_background" -> R.string.action_hint_bright_background
            "dark_background" -> R.string.action_hint_dark_background
            "underexposed_face" -> R.string.action_hint_underexposed_face
            "overexposed_face" -> R.string.action_hint_overexposed_face
            "nonuniform_lighting" -> R.string.action_hint_nonuniform_lightning
            "blur" -> R.string.action_hint_blur
            "not_frontal_left_right" -> R.string.action_hint_not_frontal_left_right
            "not_frontal_up" -> R.string.action_hint_not_frontal_up
            "not_frontal_down" -> R.string.action_hint_not_frontal_down
            "no_face_and_dark" -> R.string.action_hint_no_face_and_dark
            "object_or_blur" -> R.string.action_hint_object_or_blur
            "blink_or_underexposed_face" -> R.string.action_hint_blink_or_underexposed_face
            "object_or_underexposed_face" -> R.string.action_hint_object_or_underexposed_face
            "object_or_overexposed_face" -> R.string.action_hint_object_or_overexposed_face
            "object_on_face" -> R.string.action_hint_object_on_face
            "blink" -> R.string.action_hint_blink
            "smile" -> R.string.action_hint_smile
            "smile_later" -> R.string.action_hint_smile_later
            "no_face" -> R.string.action_hint_no_face
            "object_or_light_or_shadow_on_face" -> R.string.action_hint_object_or_light_or_shadow_on_face
            "low_confidence" -> R.string.action_hint_low_confidence
            else -> null
        }
    }

    /**
     * Icons are looked up in PureLiveLivenessSDK.config at every call, so the current
     * customization is used rather than one captured at parse time. Shift keys map to the fade on
     * the opposite side, for example "shift_left" gives fadeRight. A null key falls through to
     * null.
     */
    private fun getHintIcon(): Icon? {
        return with(PureLiveLivenessSDK.config.customization.faceFrameCustomization.visualization.icons) {
            when (animation_key) {
                "occlusion" -> accessories
                "open_eyes" -> openEyeWide
                "no_smile" -> fromSmile
                "turn_left" -> arrowLeft
                "turn_right" -> arrowRight
                "shift_left" -> fadeRight
                "shift_right" -> fadeLeft
                "shift_up" -> fadeUp
                "shift_down" -> fadeDown
                "tilt_up" -> arrowUp
                "tilt_down" -> arrowDown
                "zoom_out" -> zoomOut
                "zoom_in" -> zoomIn
                "light_on" -> lightOn
                "light_off" -> lightOff
                else -> null
            }
        }
    }
}
