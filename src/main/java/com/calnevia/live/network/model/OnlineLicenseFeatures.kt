/*
 * Holds one key-value entry parsed by Gson, with its id, createdAt and updatedAt kept as unparsed
 * strings.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class OnlineLicenseFeatures(

    @SerializedName("key")
    val key: String,

    @SerializedName("value")
    val value: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("createdAt")
    val createdAt: String,

    @SerializedName("updatedAt")
    val updatedAt: String,


)
