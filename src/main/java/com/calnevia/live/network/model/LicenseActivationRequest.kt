/*
 * Request body for activating a license; Gson serializes each field under the JSON key named in
 * its @SerializedName.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null and is mutable, so a caller can create an empty instance and fill
 * it in afterwards.
 */
data class LicenseActivationRequest(
    @SerializedName("os")var os: String? = null,
    @SerializedName("osVersion")var osVersion: String? = null,
    @SerializedName("fingerprint") var fingerprint: String? = null,
    @SerializedName("hostname") var hostname: String? = null,
    @SerializedName("userHash") var userHash: String? = null,
    @SerializedName("productId") var productId: String? = null,
    @SerializedName("key") var key: String? = null,
    @SerializedName("accountId") var accountId: String? = null
)
