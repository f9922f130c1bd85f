/*
 * Carries the folder identifier, read from the JSON key folder_id.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class AddFolderResponse(
    @SerializedName("folder_id")
    val folderId: String,
)
