/*
 * Loads and checks an SDK license, then exposes its feature flags and, for online licenses,
 * activates it with a license server. init reads each license source, file paths first, decodes
 * the Base64 payload, validates it and checks it natively. The first payload that passes becomes
 * the shared licensePayload, and if none passes, all failure messages are joined into one error.
 * Every flag getter calls throwIfIsNotInitialized, so init must succeed first.
 * activateOnlineLicenseAsync then maps server errors to coded PureLiveExceptions, verifies the
 * returned token, replaces the features with the server's, and schedules delayed meter increments
 * whose device flag persists in preferences.
 */
package com.calnevia.live.security

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.calnevia.live.core.NativeLibWrapper
import com.calnevia.live.customization.PureLiveConfig
import com.calnevia.live.exceptions.LicenseException
import com.calnevia.live.exceptions.NoNetworkException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.network.api.ApiFactory
import com.calnevia.live.network.api.PureLiveLicenseAPI
import com.calnevia.live.network.model.IncrementAttributesRequest
import com.calnevia.live.network.model.LicenseActivationResponse
import com.calnevia.live.network.model.MeterAttribute
import com.calnevia.live.network.model.OnlineLicenseFeatures
import com.calnevia.live.network.model.OnlineLicensePayload
import com.calnevia.live.security.model.License
import com.calnevia.live.security.model.LicensePayload
import com.calnevia.live.system.DeviceInfo
import com.calnevia.live.system.PreferencesHelper
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every collaborator except the scope and config has a default object, so only those two must be
 * passed. State lives in licensePayload and licenseInitializationError, both mutated by init and
 * by online activation.
 */
internal class LicenseManager(
    private val coroutineScope: CoroutineScope,
    private val config: PureLiveConfig,
    private val apiFactory: ApiFactory = ApiFactory,
    internal val preferences: PreferencesHelper = PreferencesHelper,
    private val deviceInfo: DeviceInfo = DeviceInfo,
    private val nativeLibWrapper: NativeLibWrapper = NativeLibWrapper,
    private val ozLogger: PureLiveLogger = PureLiveLogger,
    private val licensePayloadValidator: LicensePayloadValidator = LicensePayloadValidator()
) {
    /**
     * True only when the payload carries a configs.onlineLicense section, and it throws
     * LicenseException before init has succeeded.
     */
    internal val isOnlineLicense: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.configs?.onlineLicense != null
        }

    /**
     * This is read only while licensePayload is null, so a stale error left after a later
     * successful init is never shown.
     */
    private var licenseInitializationError: Throwable? = null

    /**
     * Null until init succeeds, and init sets it back to null first, so a failed re-init leaves
     * the manager uninitialized. applyOnlineConfigs later replaces its features.
     */
    private var licensePayload: LicensePayload? = null

    private val gson: Gson = Gson()

    /**
     * A null value means an offline license, which makes activation a no-op.
     */
    private val onlineLicense: LicensePayload.OnlineLicense?
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.configs?.onlineLicense
        }
    /**
     * Missing features or a missing watermark flag give false.
     */
    internal val isLogoVisible: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.features?.watermark == true
        }
    /**
     * Unlike the other flags, this defaults to true when features or the flag are absent.
     */
    internal val showVersionNumber: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.features?.showVersionNumber ?: true
        }
    /**
     * Missing features or a missing flag give false.
     */
    internal val isOnDeviceLivenessEnabled: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.features?.onDeviceLiveness == true
        }

    /**
     * Created on first use by activation or a meter increment, not at construction.
     */
    internal val licenseApi: PureLiveLicenseAPI by lazy { apiFactory.createLicenseApi() }

    /**
     * Sent with both the activation request and every meter increment request.
     */
    internal val accountId = "<ACCOUNT_ID>"

    /**
     * A null payload is the only "not initialized" marker. The message names the last init error,
     * or else tells the caller to run init.
     */
    internal fun throwIfIsNotInitialized() {
        if (licensePayload == null) {
            throw LicenseException(
                "License is not initialized (${
                    licenseInitializationError?.message
                        ?: "Call 'PureLiveLivenessSDK.init before using SDK"
                })"
            )
        }
    }

    /**
     * Check and parse license file
     * @param context current application context
     * @param licenseSources license sources, file paths are tried before asset ids
     * @param signature application signature
     */
    internal fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        signature: String?
    ) = runCatching {
        // Cleared before any source is read, so the getters throw during init and after a failed
        // one.
        licensePayload = null

        if (licenseSources.isEmpty()) {
            throw LicenseException("App must have a license")
        }

        // Sorting on a Boolean puts false before true, so file paths come before asset ids, and
        // the stable sort keeps each group's order. map is eager, so every source is read and
        // validated even after one succeeds.
        val validationResults = licenseSources
            .sortedBy { it is LicenseSource.LicenseAssetId }
            .map { licenseSource -> validateLicense(context, licenseSource, signature) }

        // The first successful source wins. Otherwise each failure message is joined with ", ", so
        // two missing sources give "License error. License at /a not found, License error. License
        // not found", and a null message becomes "null".
        return@runCatching validationResults
            .firstOrNull { it.isSuccess }
            ?.getOrNull()
            ?: throw LicenseException(
                validationResults.joinToString(transform = { result ->
                    result.exceptionOrNull().let { throwable ->
                        (throwable as? LicenseException)?.message ?: throwable?.message
                    }.toString()
                })
            )
    }.onSuccess {
        // Also overwrites the config's shortActionDuration, including with null when the license
        // has no such config.
        licensePayload = it
        config.shortActionDuration = it.configs?.shortActionDuration
    }.onFailure {
        // Kept for the message in throwIfIsNotInitialized, and getOrThrow still rethrows it to the
        // caller.
        licenseInitializationError = it
    }.getOrThrow()

    /**
     * Returns a Result for one source. recoverCatching below turns every failure into a
     * LicenseException carrying the file path when there is one.
     */
    private fun validateLicense(
        context: Context,
        licenseSource: LicenseSource,
        signature: String?
    ): Result<LicensePayload> = runCatching {
        // An asset id of 0 or missing resources both count as "not found" rather than being tried.
        val licenseJsonString = when (licenseSource) {
            is LicenseSource.LicenseAssetId -> {
                (licenseSource.id.takeIf { it != 0 }
                    ?.let { context.resources?.openRawResource(it)?.readBytes()?.toString(Charsets.UTF_8) }
                    ?: throw LicenseException("License error. License not found"))
            }
            is LicenseSource.LicenseFilePath -> {
                // A missing path throws FileNotFoundException, which is mapped below, and an empty
                // file is reported as not found.
                File(licenseSource.path)
                    .readBytes()
                    .takeIf { it.isNotEmpty() }
                    ?.let { String(it) }
                    ?: throw LicenseException("License error. License at ${licenseSource.path} not found")
            }
        }
        // Only file sources have a path, and it is added as " at <path>" to error messages. Asset
        // sources add nothing.
        val licenseFilePath: String? = (licenseSource as? LicenseSource.LicenseFilePath)?.path

        // The outer JSON wraps the real payload as Base64 in payloadB64, which is decoded and
        // parsed again on the next lines.
        val wrappedLicense = gson.fromJson(licenseJsonString, License::class.java)

        val payloadB64Decoded = String(Base64.decode(wrappedLicense.payloadB64, Base64.NO_WRAP))

        val license = gson.fromJson(payloadB64Decoded, LicensePayload::class.java)

        // Runs before the native check, and whatever it throws goes through the mapping in
        // recoverCatching.
        licensePayloadValidator.validate(license, context, licenseFilePath, signature)

        // The native check receives the whole wrapper, not just the decoded payload.
        if (!nativeLibWrapper.isLicenseValid(wrappedLicense)) {
            throw LicenseException("License error. Cannot parse license${licenseFilePath?.let { " at $licenseFilePath" } ?: ""}, invalid format")
        }

        return@runCatching license
    }.recoverCatching { throwable ->
        val licenseFilePath: String? = (licenseSource as? LicenseSource.LicenseFilePath)?.path
        // LicenseExceptions pass through unchanged and a missing file becomes "not found".
        // Anything else becomes "invalid format" with the cause's message, for example a
        // JsonSyntaxException for /x/l.json gives "Cannot parse license at /x/l.json, invalid
        // format (...)".
        when (throwable) {
            is FileNotFoundException -> throw LicenseException("License error. License at ${licenseFilePath} not found")
            is JsonSyntaxException -> throw LicenseException("License error. Cannot parse license${licenseFilePath?.let { " at $licenseFilePath" } ?: ""}, invalid format (${throwable.message})")
            is LicenseException -> throw throwable
            else -> throw LicenseException("License error. Cannot parse license${licenseFilePath?.let { " at $licenseFilePath" } ?: ""}, invalid format (${throwable.message})")
        }
    }

    /**
     * Returns a Deferred of Result<Unit> run in the injected scope. If init has not succeeded, the
     * onlineLicense getter throws inside runCatching, and that failure is mapped and logged like
     * any other.
     */
    internal fun activateOnlineLicenseAsync() = coroutineScope.async {
        runCatching {
            // An offline license completes successfully without any network call.
            val onlineLicense = onlineLicense ?: return@runCatching

            // A new license key replaces the stored one and resets the devices-increment flag, so
            // this device is counted again under the new key.
            if (preferences.getString("com.calnevia.live.KEY_DEVICE_LICENSE_ID") != onlineLicense.licenseKey) {
                preferences.put(
                    "com.calnevia.live.KEY_DEVICE_LICENSE_ID" to onlineLicense.licenseKey,
                    "com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED" to false
                )
            }

            // The returned response exposes code(), errorBody() and body(), and is checked by
            // status before body() is read.
            licenseApi.activate(
                deviceInfo.getLicenseActivationRequest(
                    productId = onlineLicense.productId,
                    licenseKey = onlineLicense.licenseKey,
                    accountId = accountId
                )
            ).apply {
                // Any status of 400 or above throws, and lower statuses fall through to the body.
                if (code() >= 400) {
                    // A missing error body throws a PureLiveException with no code. A body that is
                    // not a JSON object throws from asJsonObject and ends as code 26.
                    val errorBody: JsonObject = errorBody()?.string()
                        ?.let { JsonParser.parseString(it).asJsonObject }
                        ?: throw PureLiveException()

                    // The listed statuses all report a temporary error (15), only 400 is inspected
                    // further, and any other status of 400 or above gives 25.
                    when (code()) {
                        in listOf(401, 403, 404, 409, 429, 500) -> throw PureLiveException(
                            15,
                            "The system has encountered a temporary error. Please try again later."
                        )
                        400 -> {
                            // An absent field yields null, so that case matches no branch and
                            // falls to 25.
                            val errorCode = if (errorBody.has("code")) errorBody.get("code").asString else null
                            val errorMessage = if (errorBody.has("message")) errorBody.get("message").asString else null

                            when {
                                errorCode == "ACTIVATION_LIMIT_REACHED" -> throw PureLiveException(
                                    32,
                                    "The concurrent activations limit has been reached. Please try again later. "
                                )
                                errorCode == "INVALID_LICENSE_KEY" -> throw PureLiveException(
                                    19,
                                    "The license key is invalid. Please contact us."
                                )
                                errorCode == "REVOKED_LICENSE" -> throw PureLiveException(
                                    18,
                                    "The license is revoked. Please contact us."
                                )
                                errorCode == "METER_ATTRIBUTE_USES_LIMIT_REACHED" -> throw PureLiveException(
                                    22,
                                    "The license limit has been reached. Please contact us."
                                )
                                errorCode == "INVALID_PRODUCT_ID" -> throw PureLiveException(
                                    17,
                                    "The license is invalid (wrong product ID). Please contact us."
                                )
                                // This branch matches the server's exact message text, since there
                                // is no error code for it.
                                errorMessage == "The ProductId field is required."
                                        || errorMessage == "The Key field is required." -> throw PureLiveException(
                                    14,
                                    "Invalid request to the online license server. Please contact us."
                                )
                                else -> throw PureLiveException(
                                    25,
                                    "The response received from the online license server is invalid. Please contact us."
                                )
                            }
                        }
                        else -> throw PureLiveException(
                            25,
                            "The response received from the online license server is invalid. Please contact us."
                        )
                    }
                }
            }.body()
                .let { response: LicenseActivationResponse? ->
                    try {
                        // A null body yields an empty token string.
                        val activationToken = response?.activationToken.orEmpty()
                        // Verification runs before any part of the token is decoded. A
                        // non-PureLiveException thrown here becomes code 24 in the catch below.
                        nativeLibWrapper.verifyJWTToken(activationToken)
                        // A JWT is header.payload.signature, so index 1 is the payload. A token
                        // with fewer than two parts gives 27.
                        val payloadJsonBase64String = activationToken.split(".").getOrNull(1)
                            ?: throw PureLiveException(27, "The license data is invalid. Please contact us.")

                        // Decoding or parsing failures fall to the catch below and report 24.
                        val payloadJson = String(Base64.decode(payloadJsonBase64String, Base64.DEFAULT))

                        val payload = gson.fromJson(payloadJson, OnlineLicensePayload::class.java)

                        // Suspension is checked before expiry, so a suspended and expired license
                        // reports 21.
                        if (payload.suspended) {
                            throw PureLiveException(21, "The license is suspended. Please contact us.")
                        }

                        // Times are in epoch seconds. The license is expired if it ends before it
                        // was issued or before now, for example eat=1000 at now=1500 gives 20.
                        if (payload.eat < payload.iat || payload.eat < System.currentTimeMillis() / 1000) {
                            throw PureLiveException(20, "The license has expired. To prolong it, please contact us.")
                        }

                        // lmd holds a JSON list of key/value feature entries.
                        val features = gson
                            .fromJson<List<OnlineLicenseFeatures>>(payload.lmd, (object: TypeToken<List<OnlineLicenseFeatures>>() {}).type)

                        // Every entry whose key starts with "app_id" adds one allowed package, for
                        // example app_id_1 and app_id_2 give two entries.
                        val appBundles = features.filter { it.key.startsWith("app_id") }.map { it.value }
                        // Milliseconds passed to delay(). A value that is missing, non-numeric or
                        // not positive, such as "0" or "abc", falls back to 5000.
                        val meterAttributeIncrementDelay = features.firstOrNull { it.key == KEY_METER_ATTRIBUTE_DELAY }
                            ?.value?.toLongOrNull()?.takeIf { it > 0 } ?: METER_ATTRIBUTE_DELAY_DEFAULT
                        // A null lma gives an empty list, so no meter is checked or incremented.
                        val meterAttributes: List<MeterAttribute> = gson
                            .fromJson(payload.lma, object : TypeToken<List<MeterAttribute>>() {}.type) ?: emptyList()

                        // All four flag keys and at least one allowed package must be present, or
                        // the data is rejected with 27.
                        if (features.none { it.key == "watermark" }
                            || features.none { it.key == "liveness" }
                            || features.none { it.key == "on-device-liveness" }
                            || features.none { it.key == "version-on-screen" }
                            || appBundles.isEmpty()
                        ) {
                            throw PureLiveException(27, "The license data is invalid. Please contact us.")
                        }

                        // The running app's package must be listed, or activation fails with 29.
                        if (appBundles.contains(deviceInfo.packageName).not()) {
                            throw PureLiveException(29, "License error. Bundle ${deviceInfo.packageName} is not in the list allowed by license")
                        }

                        // With duplicate keys, associate keeps the last value.
                        applyOnlineConfigs(features.associate { it.key to it.value })

                        // Attributes without a type are ignored.
                        meterAttributes.filter { it.type != null }
                            .forEach { meterAttribute ->
                                if (meterAttribute.type == MeterAttribute.Type.DEVICES && preferences.getBoolean("com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED")) {
                                    return@forEach
                                }

                                // The check is against the next use: totalUses 9 with allowedUses
                                // 10 passes, and 10 with 10 throws 22. A throw stops the loop, but
                                // increments already launched still run.
                                if (meterAttribute.totalUses + 1 > meterAttribute.allowedUses) {
                                    throw PureLiveException(22, "The license limit has been reached. Please contact us.")
                                }
                                // Fire-and-forget and not awaited, so activation succeeds before
                                // any increment happens. A null productId is sent as "".
                                incrementMeterAttribute(
                                    payload.aid,
                                    onlineLicense.productId ?: "",
                                    meterAttribute,
                                    meterAttributeIncrementDelay
                                )
                        }
                    } catch (ex: Exception) {
                        // Coded errors keep their code, and every other exception here becomes 24.
                        if (ex is PureLiveException) throw ex
                        throw PureLiveException(24, "The license might be compromised. Please contact us.")
                    }
                }
        }.recoverCatching { throwable ->
            throw when (throwable) {
                is PureLiveException -> throwable
                is SocketTimeoutException -> PureLiveException(23, "Can’t connect to the Internet. Please check the connection settings.")
                is NoNetworkException -> PureLiveException(23, "Can’t connect to the Internet. Please check the connection settings.")
                is TimeoutException -> PureLiveException(16, "The license check can't be performed because of timeout. Please try again later.")
                else -> PureLiveException(26, throwable)
            }
        }.onFailure {
            // Logs every failure message, while the failed Result is still returned through the
            // Deferred.
            ozLogger.logError(it.message)
        }
    }

    /**
     * Overwrites shortActionDuration and rebuilds all four features from the server values.
     * toBoolean is true only for "true", ignoring case, so null or "1" gives false.
     */
    private fun applyOnlineConfigs(configsMap: Map<String, String?>) {
        runCatching {
            configsMap["short_action_duration"]?.let {
                // A value that is not an integer, such as "2.5", fails the whole activation with
                // 31.
                config.shortActionDuration =
                    it.toIntOrNull() ?: throw PureLiveException(31, "License error. Cannot parse license, invalid format")
            }

            // copy replaces the features object entirely, and nothing happens if the payload is
            // null.
            licensePayload = licensePayload?.copy(
                features = LicensePayload.Features(
                    watermark = configsMap["watermark"].toBoolean(),
                    liveness = configsMap["liveness"].toBoolean(),
                    onDeviceLiveness = configsMap["on-device-liveness"].toBoolean(),
                    showVersionNumber = configsMap["version-on-screen"].toBoolean()
                )
            )
        }.getOrThrow()
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so it outlives coroutineScope. runCatching
     * swallows its failures, and nothing reports them to the caller.
     */
    private fun incrementMeterAttribute(activationId: String, productId: String, meterAttribute: MeterAttribute, delay: Long) = GlobalScope.launch(Dispatchers.IO) {
        runCatching {
            // Waits the configured delay before sending the increment.
            delay(delay)
            licenseApi.incrementAttribute(
                meterAttribute.id,
                IncrementAttributesRequest(
                    activationId = activationId,
                    productId = productId,
                    accountId = accountId
                )
            )
        }.onSuccess {
            // Only a devices meter sets the flag, and it does so whenever the call returns without
            // throwing, which stops later activations from incrementing it again for this key.
            if (meterAttribute.type == MeterAttribute.Type.DEVICES) {
                preferences.putBoolean("com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED", true)
            }
        }
    }

    companion object {
        /**
         * Feature key whose value overrides the increment delay.
         */
        private const val KEY_METER_ATTRIBUTE_DELAY = "license_activation_to_meter_attributes_increment_delay"
        /**
         * Default delay of 5000 milliseconds.
         */
        private const val METER_ATTRIBUTE_DELAY_DEFAULT = 5000L
    }
}
