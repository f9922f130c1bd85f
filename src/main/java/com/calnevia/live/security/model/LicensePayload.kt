/*
 * Gson model of the license contents that LicensePayloadValidator checks: expiry, feature flags,
 * allowed package names and optional configs. Every field is nullable, so a missing JSON key ends
 * up as null. The validator decides which fields are required.
 */
package com.calnevia.live.security.model

import com.google.gson.annotations.SerializedName

data class LicensePayload(
    /**
     * Expiration date in seconds - Unix time.
     */
    @SerializedName("expires")
    val expires: Float?,
    @SerializedName("features")
    val features: Features?,
    @SerializedName("app_ids")
    val appIds: List<String>?,
    @SerializedName("configs")
    val configs: LicenseConfigs?,
) {

    /**
     * When this is present, the validator requires both fields and skips every other check.
     */
    class OnlineLicense(
        @SerializedName("product_id")
        val productId: String?,
        @SerializedName("license_key")
        val licenseKey: String?,
    )

    /**
     * masterLicenceKey holds the key that can admit a package missing from app_ids.
     */
    data class LicenseConfigs(
        @SerializedName("online_license")
        var onlineLicense: OnlineLicense? = null,
        @SerializedName("short_action_duration")
        val shortActionDuration: Int? = null,
        @SerializedName("master_license_public_key")
        val masterLicenceKey: String? = null
    )

    /**
     * A missing flag is null, not false, so callers must choose their own default.
     */
    data class Features(
        /**
         * Is watermark enable in SDK.
         */
        @SerializedName("watermark")
        val watermark: Boolean?,
        /**
         * Is action liveness enable in SDK.
         */
        @SerializedName("liveness")
        val liveness: Boolean?,

        @SerializedName("on-device-liveness")
        val onDeviceLiveness: Boolean?,

        @SerializedName("version-on-screen")
        val showVersionNumber: Boolean?,
    )
}
