package com.calnevia.live.network

import android.content.Context
import android.os.Looper
import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.analysis.entity.AnalysisResult
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.analysis.entity.Resolution
import com.calnevia.live.analysis.entity.ResultMedia
import com.calnevia.live.analysis.entity.SourceMedia
import com.calnevia.live.analysis.ondevice.OnDeviceAnalyzer
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.StatusListener
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAbstractMedia.PureLiveDocumentPhoto
import com.calnevia.live.core.model.PureLiveAbstractMedia.PureLiveVideo
import com.calnevia.live.core.model.PureLiveMediaTag
import com.calnevia.live.core.statusListener
import com.calnevia.live.exceptions.ApiNotInitializedException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.exceptions.TokenException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.network.model.AnalysesRequest
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LivenessServer

/** The capture SDK's server jobs, run against the local server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private lateinit var context: Context
    private lateinit var server: LivenessServer

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Cleared before init, so init takes this test's application and not one that an earlier
        // test in the process left behind.
        CoreInternal.applicationContext = null
        // As a caller starts: init (every licence is refused here; the server jobs don't need one).
        PureLiveLivenessSDK.init(context, emptyList())
        // The one account; credentials() uses its password by default, and any other password is
        // refused with 401.
        server = LivenessServer(mapOf("operator@example.com" to "secret"))
    }

    @After
    fun tearDown() {
        // Logout and clearing the events connection leave the SDK without a connection for the
        // next test.
        await(PureLiveLivenessSDK.logout())
        await(PureLiveLivenessSDK.setEventsConnection(null))
        server.close()
    }

    /**
     * Turns a listener call into a Result. It polls every 20 ms for up to 30 s and fails with "no
     * answer" if neither callback came.
     */
    private fun <T> await(start: (StatusListener<T>) -> Any?): Result<T> {
        var outcome: Result<T>? = null
        start(statusListener({ outcome = Result.success(it) }, { outcome = Result.failure(it) }))
        val deadline = System.currentTimeMillis() + 30_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Listener callbacks are posted to the paused main looper, so they only run when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome ?: error("no answer")
    }

    /**
     * For calls awaited only for their side effect: the main looper is idled for half a second,
     * and the returned handle is ignored.
     */
    private fun await(@Suppress("UNUSED_PARAMETER") cancelable: Any?) {
        val deadline = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
    }

    private fun credentials(password: String = "secret") =
        PureLiveConnection.fromCredentials(server.baseUrl, "operator@example.com", password)

    private fun file(name: String, bytes: ByteArray) = File(context.filesDir, name).apply { writeBytes(bytes) }

    private fun image(name: String = "face.jpg") = PureLiveDocumentPhoto(
        PureLiveMediaTag.PhotoSelfie, file(name, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)).path
    )

    private fun video(name: String = "selfie.mp4") = PureLiveVideo(
        PureLiveMediaTag.VideoSelfieSmile, file(name, byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(64)).path
    )

    /**
     * Every status is recorded in the order it arrives. The error callback assumes a
     * PureLiveException.
     */
    private fun runRequest(request: AnalysisRequest, statuses: MutableList<AnalysisRequest.AnalysisStatus>) =
        await<RequestResult> { listener ->
            request.run({ listener.onSuccess(it) }, { listener.onError(it as PureLiveException) }, { statuses += it })
        }

    @Test
    fun connectionsByCredentialsAndTokenLoginAndLogout() {
        val refused = await<String> { PureLiveLivenessSDK.setApiConnection(credentials("wrong"), it) }
        // A refused login leaves the SDK logged out, as the next line checks.
        assertEquals(401, (refused.exceptionOrNull() as PureLiveException).apiErrorCode)
        assertFalse(PureLiveLivenessSDK.isLoggedIn())

        val token = await<String> { PureLiveLivenessSDK.setApiConnection(credentials(), it) }.getOrThrow()
        assertTrue(token.isNotEmpty())
        assertTrue(PureLiveLivenessSDK.isLoggedIn())
        // The token expires within the refresh margin; a refused refresh fails the call and no
        // OkHttp thread dies of it.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any thread's uncaught exception lands in crashes instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Revoking every token makes the next refresh fail.
        server.revokeTokens()
        assertTrue(await { PureLiveLivenessSDK.service.addFolder(null, it) }.isFailure)
        // Gives the OkHttp threads time to fail, if they would, before the handler is restored.
        Thread.sleep(200)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        await(PureLiveLivenessSDK.logout())
        assertFalse(PureLiveLivenessSDK.isLoggedIn())

        // The deprecated login takes no connection and reads the base URL from config, so that is
        // set first.
        PureLiveLivenessSDK.config.baseURL = server.baseUrl
        @Suppress("DEPRECATION")
        assertTrue(await<String> { PureLiveLivenessSDK.login("operator@example.com", "secret", it) }.isSuccess)

        // A service token is sent as is; the server accepts only the ones it issued.
        val serviceToken = server.issueServiceToken()
        assertEquals(serviceToken, await<String> {
            // The connection answers with the service token itself, not one exchanged with the
            // server.
            PureLiveLivenessSDK.setApiConnection(PureLiveConnection.fromServiceToken(server.baseUrl, serviceToken), it)
        }.getOrThrow())
        assertTrue(await { PureLiveLivenessSDK.service.addFolder(null, it) }.isSuccess)
        // The outcome of this call is not checked; the forged token is refused with 401 by the
        // call that uses it.
        await<String> { PureLiveLivenessSDK.setApiConnection(PureLiveConnection.fromServiceToken(server.baseUrl, "forged"), it) }
        assertEquals(401, (await { PureLiveLivenessSDK.service.addFolder(null, it) }.exceptionOrNull() as PureLiveException).apiErrorCode)
    }

    @Test
    fun serviceCallsOnFoldersMediaAndAnalyses() {
        await<String> { PureLiveLivenessSDK.setApiConnection(credentials(), it) }.getOrThrow()
        val service = PureLiveLivenessSDK.service
        val folderId = await { service.addFolder(mapOf("case" to "42"), it) }.getOrThrow().folderId
        val photo = image()
        val uploaded = await { service.uploadMedia(photo, folderId, it) }.getOrThrow()
        assertEquals("face.jpg", uploaded.originalName)
        // The PhotoSelfie tag reaches the server as "photo_selfie".
        assertEquals(listOf("photo_selfie"), uploaded.tags)

        val request = AnalysesRequest(listOf(AnalysesRequest.AnalyseRequest("LIVENESS", sourceMedia = listOf(uploaded.mediaId!!))))
        val added = await { service.addFolderAnalyzes(folderId, request, it) }.getOrThrow().single()
        // An analysis that was just added is still processing when this returns.
        assertTrue(added.isProcessing())
        assertEquals(added.analyseId, await { service.getAnalyzesForFolder(folderId, it) }.getOrThrow().single().analyseId)
        assertEquals(folderId, await { service.getAnalysis(added.analyseId!!, it) }.getOrThrow().folderId)
        assertEquals(listOf("face.jpg"), await { service.getFolderMedia(folderId, it) }.getOrThrow().map { it.originalName })

        assertTrue(await { service.deleteFolder(folderId, it) }.isSuccess)
        // Once the folder is deleted, its media are answered with 404.
        assertEquals(404, (await { service.getFolderMedia(folderId, it) }.exceptionOrNull() as PureLiveException).apiErrorCode)
    }

    @Test
    fun serverBasedRequestUploadsPollsAndResolvesPerAnalysis() {
        await<String> { PureLiveLivenessSDK.setApiConnection(credentials(), it) }.getOrThrow()
        val photo = image()
        val clip = video()
        // A zero-byte file, which makes the third analysis fail with an error naming the file.
        val empty = PureLiveDocumentPhoto(PureLiveMediaTag.PhotoSelfie, file("empty.jpg", ByteArray(0)).path)
        val statuses = mutableListOf<AnalysisRequest.AnalysisStatus>()
        val request = AnalysisRequest.Builder()
            .addAnalysis(Analysis(Analysis.Type.LIVENESS, Analysis.Mode.SERVER_BASED, listOf(clip)))
            .addAnalysis(Analysis(Analysis.Type.BIOMETRY, Analysis.Mode.SERVER_BASED, listOf(photo, clip)))
            .addAnalysis(Analysis(Analysis.Type.LIVENESS, Analysis.Mode.SERVER_BASED, listOf(empty)))
            .build()

        val result = runRequest(request, statuses).getOrThrow()

        // There is one result per analysis, in the order they were added.
        assertEquals(listOf(Resolution.SUCCESS, Resolution.SUCCESS, Resolution.FAILED), result.analysisResults.map { it.resolution })
        assertEquals(listOf(Analysis.Type.LIVENESS, Analysis.Type.BIOMETRY, Analysis.Type.LIVENESS), result.analysisResults.map { it.type })
        assertEquals(1f, result.analysisResults[1].confidenceScore)
        assertTrue(result.analysisResults[2].error!!.message!!.contains("empty.jpg"))
        // One failed analysis makes the whole request FAILED.
        assertEquals(Resolution.FAILED, result.resolution)
        val uploads = statuses.filterIsInstance<AnalysisRequest.AnalysisStatus.UploadingMedia>()
        // An empty file has no bytes to report progress on.
        assertEquals(setOf(0, 1), uploads.map { it.index }.toSet())
        // Three distinct files: photo, clip and empty. The clip is shared by two analyses and
        // uploaded once, so from is 3, not 4.
        assertTrue(uploads.all { it.uploadCount == 1 && it.from == 3 && it.percentage in 0..100 })
        // All uploads report before the analyses run.
        assertTrue(statuses.last() is AnalysisRequest.AnalysisStatus.RunningAnalysis)
        // The folder holds the three distinct files, the empty one included.
        assertEquals(3, await { PureLiveLivenessSDK.service.getFolderMedia(result.folderId!!, it) }.getOrThrow().size)
    }

    @Test
    fun requestsAndCallsWithoutConnectionAreRefused() {
        val request = AnalysisRequest.Builder()
            .addAnalysis(Analysis(Analysis.Type.LIVENESS, Analysis.Mode.SERVER_BASED, listOf(image())))
            .build()
        // Without a connection, a request fails with TokenException, while service calls fail with
        // ApiNotInitializedException.
        assertTrue(runRequest(request, mutableListOf()).exceptionOrNull() is TokenException)
        assertTrue(await { PureLiveLivenessSDK.service.addFolder(null, it) }.exceptionOrNull() is ApiNotInitializedException)
        assertTrue(await<Unit> { PureLiveLivenessSDK.service.uploadEvents(emptyList(), it) }.exceptionOrNull() is ApiNotInitializedException)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun hybridStrategiesChooseWhatIsUploaded() {
        // Built directly, so that the hybrid upload choice can be called on its own.
        val runner = AnalysisRequest.Runner(
            PureLiveLivenessSDK.service, PureLiveLogger, OnDeviceAnalyzer, PureLiveLivenessSDK.config, PureLiveLivenessSDK.coroutineScope
        )
        val bestShot = file("best.jpg", byteArrayOf(1))
        fun upload(strategy: Analysis.SizeReductionStrategy, resolution: Resolution = Resolution.SUCCESS): List<PureLiveAbstractMedia> {
            val clip = PureLiveVideo(PureLiveMediaTag.VideoSelfieSmile, video().videoPath, bestShot.path)
            val analysis = Analysis(Analysis.Type.LIVENESS, Analysis.Mode.HYBRID, listOf(clip), strategy = strategy)
            // A made-up on-device result with confidence 0.9, which becomes the upload's metadata.
            val onDevice = AnalysisResult(
                resolution, analysis.type, analysis.mode,
                listOf(ResultMedia(resolution, analysis.type, true, SourceMedia(clip), 0.9f)), analysis = analysis
            )
            // The compression runs on the main thread, so the call runs beside it.
            val upload = PureLiveLivenessSDK.coroutineScope.async { runner.getHybridMediaToUpload(listOf(onDevice)) }
            // getCompleted needs the experimental opt-in and throws if called before the job is
            // done, hence this loop.
            while (!upload.isCompleted) shadowOf(Looper.getMainLooper()).idle()
            return upload.getCompleted()
        }

        val original = upload(Analysis.SizeReductionStrategy.UPLOAD_ORIGINAL).single()
        assertEquals("selfie.mp4", original.mediaFile.name)
        // The on-device confidence travels as the string "0.9".
        assertEquals(mapOf("on-device-liveness-confidence" to "0.9"), original.metaData)
        assertEquals(bestShot, upload(Analysis.SizeReductionStrategy.UPLOAD_BEST_SHOT).single().mediaFile)
        assertEquals(emptyList<PureLiveAbstractMedia>(), upload(Analysis.SizeReductionStrategy.UPLOAD_NOTHING))
        // A video that the device declined is uploaded whole, whatever the strategy.
        assertEquals("selfie.mp4", upload(Analysis.SizeReductionStrategy.UPLOAD_NOTHING, Resolution.DECLINED).single().mediaFile.name)
        // Only the count is checked here; the compressed file's name is not.
        assertNotEquals(null, upload(Analysis.SizeReductionStrategy.UPLOAD_COMPRESSED).singleOrNull())
    }

    @Test
    fun journalEventsGoToTheEventsConnection() {
        // An events connection alone is enough for event uploads; no API connection is set in this
        // test.
        await<String> { PureLiveLivenessSDK.setEventsConnection(PureLiveConnection.fromServiceToken(server.baseUrl, server.issueServiceToken()), it) }
        val entries = listOf(JournalEntry("1", 1L, "SESSION_INIT", JournalEntry.Context(), PureLiveLivenessSDK.getEventSessionId()))
        assertTrue(await<Unit> { PureLiveLivenessSDK.service.uploadEvents(entries, it) }.isSuccess)
        assertEquals("SESSION_INIT", server.events.single()["event"])
    }
}
