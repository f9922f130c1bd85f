/*
 * Wraps one nullable string that Gson reads from a key named property.
 */
package com.calnevia.live.network.model

data class MetaData(
    val property: String?,
)
