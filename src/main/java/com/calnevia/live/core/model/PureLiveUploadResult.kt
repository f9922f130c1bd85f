/*
 * Pairs a folder id string with its list of source media.
 */
package com.calnevia.live.core.model

import com.calnevia.live.network.model.Media

data class PureLiveUploadResult(
    val folderId: String,
    val sourceMedia: List<Media>
)
