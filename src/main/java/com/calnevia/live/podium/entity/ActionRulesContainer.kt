/*
 * Holds one action's rules document as parsed by Gson, with each property bound to its snake_case
 * JSON key; constants stay an untyped JsonArray, while stages and capture entries map to typed
 * classes.
 */
package com.calnevia.live.podium.entity

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

internal data class ActionRulesContainer(
    @SerializedName(value = "podium_version") val podiumVersion: String,
    @SerializedName(value = "rules_version") val rulesVersion: String,
    @SerializedName(value = "action") val action: String,
    @SerializedName(value = "constants") val constants: JsonArray,
    @SerializedName(value = "callbacks") val callbacks: List<String>,
    @SerializedName(value = "stages") val stages: StageContainer,
    @SerializedName(value = "capture") val captureValues: List<CaptureValue>
)
