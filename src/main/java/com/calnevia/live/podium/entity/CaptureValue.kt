/*
 * Data model read through Gson, with the transformation list parsed by TransformationsAdapter
 * instead of default reflection.
 */
package com.calnevia.live.podium.entity

import com.google.gson.annotations.JsonAdapter

data class CaptureValue(
    val output: String,
    val length: Int = 10,
    val insert_policy: String,

    @JsonAdapter(TransformationsAdapter::class)
    val transformation: List<Transformation>
)
