/*
 * Bundles the start, reset and gesture stages into one object.
 */
package com.calnevia.live.podium.entity

internal data class StageContainer(
    val start: Stage,
    val reset: Stage,
    val gesture: Stage
)
