/*
 * Holds the SDK's runtime settings, and exposes read-only record and behaviour values derived from
 * the latest ABFlags, each with a fixed default when that flag is absent. Some setters have side
 * effects: a localization code also sets locale, logging is forwarded to the logger, and the token
 * setter registers an API connection, so baseURL must be assigned first. updateABFlags applies and
 * persists server flags, which getABConfigForKey later reads back per key.
 */
package com.calnevia.live.customization

import android.util.Size
import com.google.gson.JsonParser
import com.calnevia.live.core.ErrorHandler
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAttemptsSettings
import com.calnevia.live.core.model.PureLiveLocalizationCode
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.LogLevel
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.logging.PureLiveLogging
import com.calnevia.live.network.PureLiveConnection
import com.calnevia.live.podium.utils.PodiumFilesHelper
import com.calnevia.live.system.PreferencesHelper
import com.calnevia.live.utils.gson
import java.util.Locale

class PureLiveConfig internal constructor(
    private val preferences: PreferencesHelper = PreferencesHelper,
    private val ozLogger: PureLiveLogger = PureLiveLogger
) {

    @Deprecated(
        "Use method setApiConnection to setup connection",
        ReplaceWith("setApiConnection(connection)", "com.calnevia.live.core.PureLiveLivenessSDK")
    )
    var baseURL: String? = null
    var customization: UICustomization = UICustomization()

    var locale: Locale? = null
    var localizationCode: PureLiveLocalizationCode? = null
        set(value) {
            // Assigning null also clears locale.
            locale = value?.locale
            field = value
        }

    @Deprecated(
        "Use method setApiConnection to setup connection",
        ReplaceWith("setApiConnection(connection)", "com.calnevia.live.core.PureLiveLivenessSDK")
    )
    var permanentAccessToken: String? = null
        set(value) {
            // Throws whenever baseURL is null, even when the token being assigned is null.
            baseURL?.also { baseURL ->
                value?.also {
                    // A connection is registered only for a non-null token.
                    PureLiveLivenessSDK.setApiConnection(PureLiveConnection.fromServiceToken(baseURL, it))
                }
            } ?: throw PureLiveException("Set baseURL first")
            field = value
        }

    var livenessErrorCallback: ErrorHandler? = null
    var uploadMediaSettings: PureLiveUploadMediaSettings = PureLiveUploadMediaSettings(2, 0L)
    var faceAlignmentTimeout: Long? = null
    var attemptSettings: PureLiveAttemptsSettings? = null

    /**
     * Определяет, будет ли использоваться основная камера
     */
    var useMainCamera: Boolean = false

    /**
     * Определяет, будет ли отображаться дополнительная отладочная визуализация
     */
    var allowDebugVisualization: Boolean = false

    var logging: PureLiveLogging = PureLiveLogging()
        set(value) {
            ozLogger.logging = value
            field = value
        }

    private var abFlags: ABFlags = ABFlags()

    var shortActionDuration: Int? = null
        get() = (abFlags.shortActionDuration ?: field).takeIf { it != null && it > 0 }

    val bitrate: Int
        get() = abFlags.recordSettings?.bitrate ?: 10_000_000

    val resolution: Size?
        get() = abFlags.recordSettings?.resolution?.let {
            // the longer side always becomes the width
            if (it.width > it.height) Size(it.width, it.height) else Size(it.height, it.width)
        }

    val saveFailedActionVideo: Boolean
        get() = abFlags.saveFailedActionVideo ?: false

    val disallowMultipleOutputs: Boolean
        get() = abFlags.disallowMultipleOutputs ?: true

    val optimizeSemiPlanar: Boolean
        get() = abFlags.optimizeSemiPlanar ?: true

    val sendBestShot: Boolean
        get() = abFlags.sendBestShot ?: false

    val sendOnDeviceFrames: Boolean
        get() = abFlags.sendOnDeviceFrames ?: false

    internal fun updateABFlags(flags: ABFlags?) {
        // A null argument leaves all current settings untouched.
        flags ?: return
        flags.attemptsCount?.let { attemptsCount ->
            attemptSettings = PureLiveAttemptsSettings(attemptsCount.single, attemptsCount.common)
        }
        flags.logLevel?.let {
            // An unrecognized API level falls back to ERROR.
            ozLogger.logLevel = LogLevel.fromApi(it) ?: LogLevel.ERROR
        }
        flags.podiumRules?.let {
            PodiumFilesHelper.unzipB64Rules(it)
        }
        abFlags = flags

        // Save to ab configs preference to provide access
        preferences.put(PreferencesHelper.KEY_AB_TESTING_CONFIGS to gson.toJson(flags.copy(podiumRules = null)))
    }

    /**
     * Reads the persisted flags and returns the key's value as JSON text, so a string value comes
     * back quoted, and null when the key is absent.
     */
    internal fun getABConfigForKey(key: String) =
        JsonParser.parseString(preferences.getString(PreferencesHelper.KEY_AB_TESTING_CONFIGS))
            .asJsonObject[key]?.toString()
}
