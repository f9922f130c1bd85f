/*
 * Serves as the single entry point a host app uses to set up licensing, build the intent that
 * opens the liveness screen, read back that screen's media or error, and configure API
 * connections. The service and the license manager share the one config object and one coroutine
 * scope built here. Call init before createStartIntent: createStartIntent asks the license manager
 * to throw if it is not initialized, then reads CoreInternal.context, which is the object init
 * hands the context to. Setting a connection, logging in and logging out all go through the
 * service and return a Cancelable.
 */
package com.calnevia.live.core

import android.content.Context
import android.content.Intent
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.PureLiveConfig
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.network.PureLiveConnection
import com.calnevia.live.network.PureLiveService
import com.calnevia.live.network.api.ApiType
import com.calnevia.live.screens.LivenessActivity
import com.calnevia.live.security.LicenseManager
import com.calnevia.live.security.LicenseSource
import com.calnevia.live.security.model.LicensePayload
import com.calnevia.live.system.DeviceInfo
import com.calnevia.live.system.FileHelper
import com.calnevia.live.system.PreferencesHelper
import com.calnevia.live.utils.gson
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Main SDK facade.
 * Responsible for licensing, creating start intents, and retrieving results.
 */
object PureLiveLivenessSDK {

    const val LOG_TAG = "PureLiveLivenessSDK"

    /**
     * The service and the license manager share this one instance; internalInit loads A/B flags
     * into it, and getPhoneInfo reads useMainCamera from it.
     */
    val config: PureLiveConfig = PureLiveConfig()

    /**
     * A weak reference, so this long-lived object does not keep the referenced Cancelable
     * reachable; get() returns null once it has been collected.
     */
    internal var currentLivenessCancelable: WeakReference<Cancelable>? = null

    /**
     * A fixed handle that callers can keep: cancel forwards to whatever Cancelable is current at
     * that moment, does nothing when none is set or it was collected, and runCatching swallows any
     * exception the cancel call throws.
     */
    val livenessScreenCancelable: Cancelable = object : Cancelable {
        override fun cancel() {
            runCatching {
                currentLivenessCancelable?.get()?.cancel()
            }
        }
    }

    val version: String = "8.3.2"

    private val supervisorJob: CompletableJob = SupervisorJob()
    /**
     * Uses Dispatchers.IO with a supervisor job, so a failing child coroutine does not cancel its
     * siblings or this scope, which the service and the license manager share.
     */
    internal val coroutineScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    internal val service: PureLiveService = PureLiveService(
        config = config,
        coroutineScope = coroutineScope
    )

    internal val licenseManager = LicenseManager(coroutineScope, config)

    /**
     * Returns device info formatted as JSON string.
     */
    fun getPhoneInfo(): String {
        // The flag is inverted: with useMainCamera false, getFolderPayload receives true. The
        // resulting object is serialized to JSON with the shared gson instance.
        return gson.toJson(DeviceInfo.getFolderPayload(!config.useMainCamera))
    }

    /**
     * This overload has no master license signature, so internalInit passes null as the signature.
     */
    fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        statusListener: StatusListener<LicensePayload>? = null
    ): LicensePayload? =
        internalInit(context, licenseSources, masterLicense = null, statusListener)

    fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicenseSignature: String,
        statusListener: StatusListener<LicensePayload>? = null
    ): LicensePayload? =
        internalInit(context, licenseSources, masterLicenseSignature, statusListener)

    /**
     * The steps run in order inside runCatching: core init with the context, A/B flags from
     * preferences into config, a session-init journal event, then license init, whose payload
     * becomes the result. If any step throws, onError receives the throwable wrapped in
     * PureLiveException and the method returns null. On success, onSuccess receives the payload
     * and the method also returns it.
     */
    private fun internalInit(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicense: String?,
        statusListener: StatusListener<LicensePayload>? = null
    ): LicensePayload? = runCatching {
        CoreInternal.init(context)

        // Apply A/B flags persisted in preferences
        config.updateABFlags(PreferencesHelper.getAbFlags())

        // Log session init event
        PureLiveLogger.logJournal(JournalEntry.Event.SESSION_INIT, JournalEntry.Context())

        licenseManager.init(
            context = context,
            licenseSources = licenseSources,
            signature = masterLicense
        )
    }.onFailure { throwable ->
        statusListener?.onError(PureLiveException(throwable.message, throwable))
    }.onSuccess { payload ->
        statusListener?.onSuccess(payload)
    }.getOrNull()

    /**
     * Creates an intent to start the liveness activity.
     */
    fun createStartIntent(actions: List<PureLiveAction>): Intent {
        // This check runs first, so an uninitialized license manager throws before any intent is
        // built.
        licenseManager.throwIfIsNotInitialized()
        return LivenessActivity.createStartIntent(CoreInternal.context, actions)
    }

    /**
     * Parses media results from the result intent.
     */
    fun getResultFromIntent(data: Intent?): List<PureLiveAbstractMedia>? {
        // A null intent or a missing extra gives null. Elements that are not PureLiveAbstractMedia
        // are dropped, so an array holding only other parcelables gives an empty list rather than
        // null.
        val results = data?.getParcelableArrayExtra(Extra.EXTRA_MEDIA_RESULT)
            ?.mapNotNull { it as? PureLiveAbstractMedia }
            ?.toList()
        return results
    }

    /**
     * Reads error message from the SDK result intent.
     */
    fun getErrorFromIntent(data: Intent?): String? {
        return data?.getStringExtra(Extra.EXTRA_ERROR_MESSAGE)
    }

    /**
     * Configures the SDK API connection.
     *
     * @param connection passes SDK connection configuration (use null to delete current one).
     * @param statusListener (optional) listens to status changes during connection configuration.
     */
    fun setApiConnection(
        connection: PureLiveConnection?,
        statusListener: StatusListener<String>? = null
    ): Cancelable {
        // ApiType.CORE is the only thing that sets this apart from setEventsConnection, which
        // makes the same service call with ApiType.EVENTS.
        return service.setConnectionAsync(connection, ApiType.CORE, statusListener)
    }

    fun setEventsConnection(
        connection: PureLiveConnection?,
        statusListener: StatusListener<String>? = null
    ): Cancelable {
        return service.setConnectionAsync(connection, ApiType.EVENTS, statusListener)
    }

    /**
     * Starts asynchronous authentication with the given credentials.
     * @param username
     * @param password
     * @param listener (optional) listens to status changes during authentication.
     */
    @Deprecated(
        "Use method setApiConnection to setup connection",
        ReplaceWith("setApiConnection(connection)", "com.calnevia.live.core.PureLiveLivenessSDK")
    )
    @Throws(PureLiveException::class)
    fun login(
        username: String,
        password: String,
        listener: StatusListener<String>?
    ): Cancelable = service.auth(username, password, listener)

    /**
     * Deletes current connection using null connection.
     */
    fun logout() = setApiConnection(null)

    fun isLoggedIn(): Boolean {
        return service.isLoggedIn
    }

    fun log(tag: String, message: String) {
        PureLiveLogger.log(tag, message)
    }

    /**
     * Manually triggers clearing of recorded media files.
     */
    fun clearActionVideos() {
        // Takes the context kept in CoreInternal instead of accepting one as a parameter.
        FileHelper.clearMediaFiles(CoreInternal.context)
    }

    fun getABConfigForKey(key: String): String? {
        return config.getABConfigForKey(key)
    }

    fun getEventSessionId(): String {
        return PureLiveLogger.eventsSessionId
    }

    /**
     * Helper object that contains the intent extra keys used by the SDK.
     */
    object Extra {
        /**
         * Every key carries the same package prefix, which keeps it apart from other extras in the
         * same intent; getResultFromIntent reads this key as a parcelable array.
         */
        const val EXTRA_MEDIA_RESULT = "com.calnevia.live.MEDIA_RESULT"
        const val EXTRA_ACTIONS = "com.calnevia.live.ACTIONS"
        const val EXTRA_ALLOW_DEBUG_VISUALIZATION = "com.calnevia.live.ALLOW_DEBUG_VISUALIZATION"
        const val EXTRA_ERROR_MESSAGE = "com.calnevia.live.ERROR_MESSAGE"
        const val EXTRA_TOTAL_ATTEMPTS = "com.calnevia.live.TOTAL_ATTEMPTS"
        const val EXTRA_ATTEMPTS = "com.calnevia.live.ATTEMPTS"
        const val EXTRA_RESULT_CODE = "com.calnevia.live.EXTRA_RESULT_CODE"
        /**
         * Unlike a usual request code, this value is a string key like the other constants.
         */
        const val REQUEST_CODE = "com.calnevia.live.REQUEST_CODE"
    }

}
