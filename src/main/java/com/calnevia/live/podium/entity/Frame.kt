/*
 * Immutable holder of three floats, with equality and copy supplied by the data class.
 */
package com.calnevia.live.podium.entity

data class Frame(
    val start: Float,
    val reset: Float,
    val gesture: Float
)
