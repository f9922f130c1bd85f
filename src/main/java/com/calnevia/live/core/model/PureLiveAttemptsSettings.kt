/*
 * Holds two optional attempt counts; either one may be null.
 */
package com.calnevia.live.core.model

data class PureLiveAttemptsSettings(
    val singleCount: Int?,
    val commonCount: Int?
)
