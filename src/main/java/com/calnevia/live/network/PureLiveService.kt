/*
 * Wraps two authenticated API clients, a core one and an optional events one, behind
 * listener-based calls that each run a suspending body on the given coroutine scope and return a
 * Cancelable. setConnectionAsync authenticates a connection, builds a client for it and stores it
 * as the core or events API. Storing a core client also starts an A/B configuration fetch. Calls
 * that need a client wait briefly for one to be stored rather than failing at once, and media
 * uploads retry on transient failures.
 */
package com.calnevia.live.network

import com.calnevia.live.core.Cancelable
import com.calnevia.live.core.StatusListener
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.statusListener
import com.calnevia.live.customization.PureLiveConfig
import com.calnevia.live.exceptions.ApiNotInitializedException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.network.api.ApiFactory
import com.calnevia.live.network.api.ApiType
import com.calnevia.live.network.api.PureLiveAPI
import com.calnevia.live.network.model.AddFolderResponse
import com.calnevia.live.network.model.AnalysesRequest
import com.calnevia.live.network.model.AnalysesResponse
import com.calnevia.live.network.model.AuthRequest
import com.calnevia.live.network.model.EventSessionsRequest
import com.calnevia.live.network.model.FoldersResponse
import com.calnevia.live.network.model.Media
import com.calnevia.live.network.model.Token
import com.calnevia.live.system.DeviceInfo
import com.calnevia.live.utils.gson
import com.calnevia.live.utils.wrapSuspension
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.HttpException

internal class PureLiveService(
    private val config: PureLiveConfig,
    private val coroutineScope: CoroutineScope,
    internal val apiFactory: ApiFactory = ApiFactory,
    private val deviceInfo: DeviceInfo = DeviceInfo
) {
    /**
     * Assigning any non-null client, including a replacement, starts updateABFlags; clearing it to
     * null starts nothing.
     */
    private var coreApi: PureLiveAPI? = null
        set(value) {
            field = value
            if (value != null) {
                updateABFlags()
            }
        }

    /**
     * Optional; getEventsApi falls back to the core client when this stays null.
     */
    private var eventsApi: PureLiveAPI? = null

    internal val isLoggedIn: Boolean
        get() = coreApi != null

    internal val hasEventsConnection: Boolean
        get() = eventsApi != null

    @Deprecated(
        "Use method setApiConnection to setup connection",
        ReplaceWith("setApiConnection(connection)", "com.calnevia.live.core.PureLiveLivenessSDK")
    )
    /**
     * A null baseURL throws here, on the caller's thread, before any coroutine starts and before
     * the listener is used.
     */
    fun auth(email: String, password: String, listener: StatusListener<String>?): Cancelable {
        val connection = PureLiveConnection.fromCredentials(
            config.baseURL ?: throw PureLiveException("Please set PureLiveConfig with baseURL != null"),
            email,
            password
        )
        return setConnectionAsync(connection, ApiType.CORE, listener)
    }

    fun addFolder(folderMeta: Map<String, String>?, listener: StatusListener<AddFolderResponse>?): Cancelable {
        return coroutineScope.wrapSuspension({ addFolder(folderMeta) }, statusListener = listener)
    }

    fun uploadMedia(media: PureLiveAbstractMedia, folderId: String, listener: StatusListener<Media>?): Cancelable {
        return coroutineScope.wrapSuspension({ uploadMediaInternal(folderId, media, null)!! }, statusListener = listener)
    }

    fun addFolderAnalyzes(folderId: String, analyses: AnalysesRequest, listener: StatusListener<List<AnalysesResponse>>?): Cancelable {
        return coroutineScope.wrapSuspension({ addFolderAnalyzes(folderId, analyses) }, statusListener = listener)
    }

    fun getAnalyzesForFolder(folderId: String, listener: StatusListener<List<AnalysesResponse>>?): Cancelable {
        return coroutineScope.wrapSuspension({ getAnalyzesForFolder(folderId) }, statusListener = listener)
    }

    fun getAnalysis(analyseId: String, listener: StatusListener<AnalysesResponse>?): Cancelable {
        return coroutineScope.wrapSuspension({ getAnalysis(analyseId) }, statusListener = listener)
    }

    fun deleteFolder(folderId: String, listener: StatusListener<Unit>?): Cancelable {
        return coroutineScope.wrapSuspension({ getApi().deleteFolder(folderId) }, statusListener = listener)
    }

    fun getFolderMedia(folderId: String, listener: StatusListener<List<Media>>?): Cancelable {
        return coroutineScope.wrapSuspension({ getFolderMedia(folderId) }, statusListener = listener)
    }

    /**
     * Polls every 200 ms for up to 2000 ms, so a call made while a connection is still being set
     * can still succeed: if the client is stored 900 ms in, the next poll at about 1000 ms returns
     * it. If nothing is stored in time, withTimeoutOrNull yields null and
     * ApiNotInitializedException is thrown.
     */
    private suspend fun getApi(): PureLiveAPI {
        return withTimeoutOrNull(2000) {
            while (!isLoggedIn)
                delay(200)

            coreApi
        } ?: throw ApiNotInitializedException()
    }

    /**
     * When no events client appears within 2000 ms, it falls back to getApi, which can wait
     * another 2000 ms, so this can take about 4 s in all.
     */
    private suspend fun getEventsApi(): PureLiveAPI {
        return withTimeoutOrNull(2000) {
            while (!hasEventsConnection)
                delay(200)

            eventsApi
        } ?: getApi()
    }

    /**
     * The client is built only after auth returns a token, so a failing auth throws before the
     * assignment and the previously stored client of that type stays in place.
     */
    internal fun setConnectionAsync(
        connection: PureLiveConnection?,
        type: ApiType,
        statusListener: StatusListener<String>? = null
    ): Cancelable {
        return coroutineScope.wrapSuspension({
            // A null connection clears the chosen API and reports an empty token, which logs that
            // side out.
            val (token, api) = if (connection == null) {
                Pair(null, null)
            } else {
                auth(connection).let { token ->
                    Pair(token, apiFactory.create(connection, token))
                }
            }
            when (type) {
                ApiType.EVENTS -> eventsApi = api
                ApiType.CORE -> coreApi = api
            }

            token
        }, statusListener(
            onSuccess = { statusListener?.onSuccess(it?.accessToken.orEmpty()) },
            onFailure = { statusListener?.onError(it) }
        ))
    }

    /**
     * The TOKEN case makes no network call and turns a null token into an empty one. The
     * CREDENTIALS case posts the username and password to an unauthenticated client for the
     * connection's base URL. It converts expireDate with toLong only when it is present.
     */
    internal suspend fun auth(connection: PureLiveConnection): Token {
        when (connection.type) {
            PureLiveConnection.Type.TOKEN -> return Token(connection.token ?: "")
            PureLiveConnection.Type.CREDENTIALS -> {
                val authApi = apiFactory.createNonAuthApi(connection.baseUrl)
                val request = AuthRequest(AuthRequest.Credentials(connection.username, connection.password))
                val authData = authApi.auth(request)
                return Token(authData.accessToken, authData.expireToken, authData.expireDate?.toLong())
            }
        }
    }

    /**
     * Waits for the core client through getApi, then passes the fetched configuration to config.
     * Failures are only logged, and callers never see them.
     */
    internal fun updateABFlags(): Cancelable {
        return coroutineScope.wrapSuspension({
            val api = getApi()
            api.getABTestingConfiguration()
        }, statusListener = statusListener(
            onSuccess = {
                config.updateABFlags(it)
            },
            onFailure = {
                PureLiveLogger.logError("error by retrieving ABTesting Configuration: ${it.stackTraceToString()}")
            }
        ))
    }

    /**
     * Fails at once, through the listener, with a null result only when neither client is stored.
     * When only the core client exists, getEventsApi still waits its 2000 ms before using it.
     */
    internal fun uploadEvents(entries: List<JournalEntry>, listener: StatusListener<Unit>?): Cancelable? {
        if (!hasEventsConnection && !isLoggedIn) {
            listener?.onError(ApiNotInitializedException())
            return null
        }

        return coroutineScope.wrapSuspension({
            val api = getEventsApi()
            api.uploadEvents(EventSessionsRequest(entries))
        }, statusListener = listener)
    }

    internal suspend fun addFolder(folderMeta: Map<String, String>? = null): AddFolderResponse {
        // Front camera is requested exactly when the main camera is not configured.
        val orientationAndMetaData = deviceInfo.getFolderPayload(useFrontCamera = !config.useMainCamera)

        val orientationAndMetaDataJson = gson.toJsonTree(orientationAndMetaData).asJsonObject
        // Caller entries are merged into the nested "folder:meta_data" object. addProperty
        // replaces an existing key, so a caller value overrides a device value of the same name.
        // If that object is absent, the entries are dropped without error.
        val folderMetaDataJson = orientationAndMetaDataJson?.getAsJsonObject("folder:meta_data")
        folderMeta?.forEach { (key, value) ->
            folderMetaDataJson?.addProperty(key, value)
        }
        // Serialised only after the merge, then sent as a "payload" form part with no file name
        // and no content type.
        val dataStr = orientationAndMetaDataJson.toString()
        val api = getApi()
        return api.addFolder(
            MultipartBody.Part.createFormData("payload", null, RequestBody.create(null, dataStr).stripLength())
        )
    }

    internal suspend fun uploadMediaInternal(folderId: String, media: PureLiveAbstractMedia, uploadListener: ((Int, Int) -> Unit)?): Media? {
        val mediaFile = media.mediaFile
        // The file is read fully into memory once, and the same bytes are reused for every
        // attempt.
        val bytes = mediaFile.readBytes()

        var mediaPayload = deviceInfo.getFolderPayload(!config.useMainCamera)
        // A missing tag still takes the first slot as an empty string. For example, a null tag,
        // additionalTags ["a"] and a video give ["", "a", "video_selfie", "orientation_portrait"].
        val tags = listOf(media.tag?.value ?: "") + media.additionalTags + if (media.isVideo) {
            listOf("video_selfie", "orientation_portrait")
        } else {
            emptyList()
        }

        val metaData = media.metaData

        // Both maps are keyed by mediaName, which is also the name of the file part sent below.
        mediaPayload = mediaPayload.copy(
            mediaMeta = mapOf(media.mediaName to metaData),
            mediaTags = mapOf(media.mediaName to tags)
        )

        // Retries on timeouts, unknown hosts and non-401 HTTP errors, waiting between attempts
        var uploadTries = 0
        var uploaded: List<Media>?
        do {
            uploadTries++
            uploaded = try {
                val api = getApi()

                val formData = MultipartBody.Part.createFormData(
                    media.mediaName,
                    media.mediaFile.name,
                    ProgressRequestBody(bytes) {
                        // The listener gets the attempt number first, so callers can tell when
                        // progress restarts from zero on a retry.
                        uploadListener?.invoke(uploadTries, it)
                    }.stripLength()
                )

                api.uploadMediaToFolderWithSpecificId(
                    folderId,
                    formData,
                    MultipartBody.Part.createFormData(
                        "payload",
                        null,
                        RequestBody.create(null, gson.toJson(mediaPayload)).stripLength()
                    )
                )
            } catch (t: Throwable) {
                // Once the attempt count is reached, any error is rethrown unchanged. Before that,
                // an HTTP 401 or a code below 300 is rethrown at once. For example, with
                // attemptsCount 3, a timeout and then an HTTP 500 give two retries, and a third
                // failure is rethrown.
                if (uploadTries >= config.uploadMediaSettings.attemptsCount) {
                    throw t
                } else {
                    when (t) {
                        is SocketTimeoutException,
                        is TimeoutException,
                        is UnknownHostException -> Unit
                        is HttpException -> if (t.code() >= 300 && t.code() != 401) Unit else throw t
                        else -> throw t
                    }
                }
                // A null result marks the attempt as failed, which keeps the loop going.
                null
            }

            delay(config.uploadMediaSettings.attemptsTimeout)
        } while (uploaded == null && uploadTries < config.uploadMediaSettings.attemptsCount)

        // The server returns a list, and only its first element is kept; an empty list yields
        // null.
        return uploaded?.firstOrNull()
    }

    /**
     * This and the following helpers forward straight to the core client, so each one inherits
     * getApi's wait and its ApiNotInitializedException.
     */
    internal suspend fun addFolderAnalyzes(folderId: String, analyzesRequest: AnalysesRequest): List<AnalysesResponse> {
        return getApi().addFolderAnalyzes(folderId, analyzesRequest)
    }

    internal suspend fun getAnalyzesForFolder(folderId: String): List<AnalysesResponse> {
        return getApi().getAnalyzesForFolder(folderId)
    }

    internal suspend fun getFolder(folderId: String): FoldersResponse {
        return getApi().getFolder(folderId)
    }

    private suspend fun getAnalysis(analyseId: String): AnalysesResponse {
        return getApi().getAnalysis(analyseId)
    }

    private suspend fun getFolderMedia(folderId: String): List<Media> {
        return getApi().getFolderMedia(folderId)
    }

    // Wraps the body without exposing its content length
    private fun RequestBody.stripLength(): RequestBody {
        val body = this
        // The wrapper does not override contentLength, so OkHttp's default of -1, meaning unknown,
        // applies. A multipart body that contains such a part also reports an unknown length.
        return object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()

            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
        }
    }
}
