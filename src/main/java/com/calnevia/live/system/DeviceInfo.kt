/*
 * Collects device and build properties from android.os.Build, plus a random device id kept in
 * preferences, and packs them into the metadata payload for captured media and into the license
 * activation request. deviceUID is resolved on every access, so the same id reaches both the
 * payload and the request.
 */
package com.calnevia.live.system

import android.os.Build
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.network.model.LicenseActivationRequest
import com.calnevia.live.network.model.Payload
import java.util.UUID

internal object DeviceInfo {

    val brand = Build.BRAND ?: ""
    val manufacturer = Build.MANUFACTURER ?: ""
    val model = Build.MODEL ?: ""
    val device = Build.DEVICE ?: ""
    val buildNumber: String = Build.DISPLAY
    val packageName: String
        get() = CoreInternal.context.packageName
    private val versionLivenessSdk: String
        get() = "8.3.2"
    val versionAndroidSdk: String = Build.VERSION.SDK_INT.toString()
    val deviceName: String
        get() {
            // An empty or "unknown" brand falls back to manufacturer and an empty model to
            // "unknown", e.g. brand "" with manufacturer "M" and model "" gives "M unknown".
            val brandOrNull =
                brand.takeIf { it.isNotEmpty() && it != "unknown" } ?: manufacturer
            val modelOrNull = model.takeIf { it.isNotEmpty() } ?: "unknown"
            return "$brandOrNull $modelOrNull"
        }
    val deviceUID: String
        get() {
            // The value is written back on each read; the first read stores a fresh random UUID,
            // which later reads return while the preference is kept.
            val key = PreferencesHelper.KEY_DEVICE_UID
            val uid = PreferencesHelper.getString(key) ?: UUID.randomUUID().toString()
            PreferencesHelper.put(key to uid)
            return uid
        }

    /**
     * The camera flag is sent as the text "true" or "false", next to the current event session id.
     */
    fun getFolderPayload(useFrontCamera: Boolean): Payload {
        val metaData = Payload.MetaData(
            phoneInfo = phoneInfo,
            frontCamera = useFrontCamera.toString(),
            eventSessionId = PureLiveLivenessSDK.getEventSessionId(),
        )
        return Payload(metaData = metaData)
    }

    /**
     * Built anew on each access; the last three arguments are positional, so their order must
     * match the PhoneInfo constructor.
     */
    val phoneInfo: Payload.MetaData.PhoneInfo
        get() = Payload.MetaData.PhoneInfo(
            manufacturer = manufacturer,
            device = device,
            model = model,
            buildNumber = buildNumber,
            versionLivenessSdk,
            versionAndroidSdk,
            deviceUID
        )

    /**
     * The platform is the literal "android"; fingerprint and userHash come from deviceUID and
     * hostname from deviceName.
     */
    fun getLicenseActivationRequest(productId: String?, licenseKey: String?, accountId: String): LicenseActivationRequest {
        return LicenseActivationRequest(
            "android",
            osVersion = Build.VERSION.RELEASE,
            fingerprint = deviceUID + deviceUID,
            hostname = deviceName,
            userHash = deviceUID,
            productId = productId,
            key = licenseKey,
            accountId = accountId,
        )
    }
}
