package com.calnevia.live.examples

import android.os.Looper
import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveMediaTag
import com.calnevia.live.core.statusListener
import com.calnevia.live.network.PureLiveConnection
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LivenessServer

/**
 * Starts the local server stand-in, connects to it with credentials and runs a server-based
 * request on the media files given by -Dinput (comma-separated): a liveness analysis for each and
 * one biometry analysis over all of them. Prints each status change and each analysis' resolution.
 */
@RunWith(RobolectricTestRunner::class)
class AnalysisRequestExample {

    /**
     * Each wait below runs the main looper until a callback sets done, because callbacks posted
     * there run only when the looper is idled.
     */
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        PureLiveLivenessSDK.init(context, emptyList())
        LivenessServer(mapOf("operator@example.com" to "secret")).use { server ->
            var done = false
            PureLiveLivenessSDK.setApiConnection(
                PureLiveConnection.fromCredentials(server.baseUrl, "operator@example.com", "secret"),
                statusListener({ println("connected to ${server.baseUrl}"); done = true }, { println("refused: ${it.message}"); done = true })
            )
            // A refused connection also ends this wait, so the request still runs without a
            // connection.
            waitFor { done }

            val media = System.getProperty("input").split(',').map { path ->
                // Each input is copied, since a finished request deletes its media files.
                val copy = File(context.filesDir, File(path).name).also { File(path).copyTo(it, overwrite = true) }
                // The extension test is case-sensitive: "clip.MP4" is sent as a photo, as is any
                // extension not listed.
                if (copy.extension in listOf("mp4", "avi", "webm", "mov")) PureLiveAbstractMedia.PureLiveVideo(PureLiveMediaTag.VideoSelfieSmile, copy.path)
                else PureLiveAbstractMedia.PureLiveDocumentPhoto(PureLiveMediaTag.PhotoSelfie, copy.path)
            }
            // One liveness analysis per file, plus a single biometry analysis over all the files.
            val request = AnalysisRequest.Builder()
                .addAnalyses(media.map { Analysis(Analysis.Type.LIVENESS, Analysis.Mode.SERVER_BASED, listOf(it)) })
                .addAnalysis(Analysis(Analysis.Type.BIOMETRY, Analysis.Mode.SERVER_BASED, media))
                .build()
            // done is still true from the connection wait and must be cleared before the request
            // starts.
            done = false
            request.run(
                { result ->
                    println("result: ${result.resolution} (folder ${result.folderId})")
                    result.analysisResults.forEach {
                        // A result media without ozMedia or a media file prints null as its name.
                        println("  ${it.type} on ${it.resultMedia.map { m -> m.sourceMedia.ozMedia?.mediaFile?.name }}: " +
                            "${it.resolution}, confidence ${it.confidenceScore}${it.error?.message?.let { m -> ", $m" } ?: ""}")
                    }
                    // Only the result or the error callback ends the wait; status updates don't.
                    done = true
                },
                { println("error: ${it.message}"); done = true },
                { status -> println("status: $status") }
            )
            waitFor { done }
        }
    }

    /**
     * Has no deadline: if neither callback fires, the test never returns.
     */
    private fun waitFor(condition: () -> Boolean) {
        while (!condition()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
