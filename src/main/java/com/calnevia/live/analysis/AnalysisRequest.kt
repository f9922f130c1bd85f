/*
 * Builds and runs a liveness or biometry analysis request for a set of captured media, with
 * results going back through a listener. Builder collects the media, analyses, folder metadata and
 * an optional folder id, and checks them before creating the immutable-by-construction request.
 * run() adapts callbacks to AnalysisListener and hands the request to a Runner made from the SDK
 * singletons. The Runner launches runAnalysisRequest in the SDK coroutine scope and logs the
 * outcome. Its helpers run on-device analyses, pick which media a hybrid analysis uploads, upload
 * media into a server folder, register server analyses there and poll until every analysis of the
 * folder has finished.
 */
package com.calnevia.live.analysis

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.analysis.entity.AnalysisResult
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.analysis.entity.Resolution
import com.calnevia.live.analysis.entity.ResultMedia
import com.calnevia.live.analysis.entity.SourceMedia
import com.calnevia.live.analysis.ondevice.OnDeviceAnalyzer
import com.calnevia.live.core.Cancelable
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.statusListener
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAbstractMedia.PureLiveDocumentPhoto
import com.calnevia.live.core.model.PureLiveAbstractMedia.PureLiveVideo
import com.calnevia.live.core.model.PureLiveMediaTag
import com.calnevia.live.customization.PureLiveConfig
import com.calnevia.live.exceptions.NoAnalysisException
import com.calnevia.live.exceptions.NoMediaInAnalysisException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.network.PureLiveService
import com.calnevia.live.network.model.AnalysesRequest
import com.calnevia.live.system.FileHelper
import com.calnevia.live.utils.gson
import com.calnevia.live.utils.wrapSuspension
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * The constructor is private, so instances come only from Builder, which has already checked that
 * media or analyses are present.
 */
class AnalysisRequest private constructor(
    var analyses: List<Analysis>,
    var mediaSet: Set<PureLiveAbstractMedia>,
    internal val folderMeta: HashMap<String, String>,
    val folderId: String?,
) {

    /**
     * RunningAnalysis is sent once before each on-device analysis. In UploadingMedia, index is the
     * position among the files actually being uploaded, from is their total, and uploadCount and
     * percentage come straight from the upload progress callback.
     */
    sealed class AnalysisStatus {
        object RunningAnalysis : AnalysisStatus()
        data class UploadingMedia(
            val media: PureLiveAbstractMedia,
            val index: Int,
            val from: Int,
            val uploadCount: Int,
            val percentage: Int? = null,
        ) : AnalysisStatus()
    }

    /**
     * onStatusChange has an empty default, so implementers must supply only onError and onSuccess.
     */
    interface AnalysisListener {
        fun onError(error: PureLiveException)

        fun onStatusChange(status: AnalysisStatus) {}

        fun onSuccess(result: RequestResult)
    }

    /**
     * Adapts three lambdas to an AnalysisListener. errorListener receives the same
     * PureLiveException that onError gets, and status updates are dropped when
     * onStatusUpdateListener is null.
     */
    fun run(
        resultListener: (RequestResult) -> Unit,
        errorListener: (Exception) -> Unit,
        onStatusUpdateListener: ((AnalysisStatus) -> Unit)? = null
    ): Cancelable {
        return run(object : AnalysisListener {
            override fun onError(error: PureLiveException) {
                errorListener(error)
            }

            override fun onStatusChange(status: AnalysisStatus) {
                onStatusUpdateListener?.invoke(status)
            }

            override fun onSuccess(result: RequestResult) {
                resultListener(result)
            }
        })
    }

    /**
     * Each call builds a fresh Runner from the current PureLiveLivenessSDK service, config and
     * coroutine scope. The returned Cancelable comes from wrapSuspension.
     */
    fun run(listener: AnalysisListener): Cancelable {
        return Runner(
            PureLiveLivenessSDK.service,
            PureLiveLogger,
            OnDeviceAnalyzer,
            PureLiveLivenessSDK.config,
            PureLiveLivenessSDK.coroutineScope,
        ).run(analysisRequest = this, listener = listener)
    }

    internal class Runner(
        internal val service: PureLiveService,
        internal val ozLogger: PureLiveLogger,
        private val onDeviceAnalyzer: OnDeviceAnalyzer,
        private val config: PureLiveConfig,
        private val coroutineScope: CoroutineScope,
    ) {
        fun run(
            analysisRequest: AnalysisRequest,
            listener: AnalysisListener,
        ): Cancelable {
            // Logs the result to the journal and clears scenarioSessionId before notifying the
            // listener, so the listener already sees the session closed.
            val onRequestResult =
                { requestResult: RequestResult ->
                    ozLogger.logJournal(
                        event = JournalEntry.Event.ANALYSIS_REQUEST_RESULT,
                        context = JournalEntry.Context(
                            analysisRequestResult = requestResult
                        )
                    )
                    ozLogger.scenarioSessionId = null
                    listener.onSuccess(requestResult)
                }

            // Logs the message and full stack trace, then clears the session id just as on
            // success, so both outcomes reset it before the listener runs.
            val onServerError = { error: PureLiveException ->
                ozLogger.logError("Analysis request failure - ${error.message}, trace - ${error.stackTraceToString()}")
                ozLogger.scenarioSessionId = null
                listener.onError(error)
            }

            // The suspending block runs in coroutineScope. The listener is also passed into
            // runAnalysisRequest, while the final result or error is routed through statusListener
            // to the two lambdas above.
            return coroutineScope.wrapSuspension(
                { runAnalysisRequest(analysisRequest, this, listener) },
                statusListener(onRequestResult, onServerError)
            )
        }

        /**
         * Runs the analyses one after another and returns one AnalysisResult per analysis, in the
         * same order. A failure is stored in that analysis's result instead of being thrown, so
         * the remaining analyses still run.
         */
        internal fun runOnDeviceAnalyses(
            onStatusUpdateListener: (AnalysisStatus) -> Unit,
            onDeviceAnalyses: List<Analysis>
        ) = onDeviceAnalyses.map { analysis ->
            onStatusUpdateListener(AnalysisStatus.RunningAnalysis)
            try {
                // A liveness analysis is run in hybrid mode only when the analysis mode is HYBRID.
                // Both analyzer calls return a value that is destructured into resolution,
                // confidence score and frame results.
                val (resolution, confidenceScore, frameResults) = when (analysis.type) {
                    Analysis.Type.LIVENESS -> onDeviceAnalyzer.runOnDeviceLivenessAnalysis(
                        analysis.mediaList,
                        analysis.mode == Analysis.Mode.HYBRID
                    )
                    Analysis.Type.BIOMETRY -> onDeviceAnalyzer.runOnDeviceBiometryAnalysis(analysis.mediaList)
                    // These types are not handled on-device. The exception is caught below and
                    // becomes an error result.
                    Analysis.Type.QUALITY, Analysis.Type.DOCUMENTS -> throw PureLiveException("Not supported")
                }
                AnalysisResult(
                    resolution,
                    analysis,
                    confidenceScore,
                    frameResults
                )
            } catch (t: Throwable) {
                // Catches every Throwable, including Errors, and keeps it on the result together
                // with its analysis.
                AnalysisResult(
                    throwable = t,
                    analysis = analysis
                )
            }
        }

        /**
         * Picks the files to upload for the server part of hybrid analyses. Media are skipped when
         * their analysis has no strategy or they have no ozMedia. Only a video that passed (media
         * SUCCESS and result not FAILED) goes through the size-reduction strategy; any other media
         * is uploaded unchanged. For example, a passed video under UPLOAD_NOTHING adds nothing,
         * while a failed one is still uploaded in full.
         */
        internal suspend fun getHybridMediaToUpload(
            hybridOnDeviceAnalysisResults: List<AnalysisResult>
        ) = buildList {
            hybridOnDeviceAnalysisResults.forEach { result ->
                result.resultMedia.forEach { media ->
                    result.analysis
                        ?.strategy
                        ?.let { strategy ->
                            media.sourceMedia.ozMedia?.let { ozMedia ->
                                // Only successfully checked videos are reduced; anything else is uploaded as is
                                if (ozMedia.isVideo &&
                                    media.resolution == Resolution.SUCCESS &&
                                    result.resolution != Resolution.FAILED
                                ) {
                                    when (strategy) {
                                        Analysis.SizeReductionStrategy.UPLOAD_ORIGINAL -> ozMedia
                                        // If compression throws, the original video is uploaded
                                        // instead.
                                        Analysis.SizeReductionStrategy.UPLOAD_COMPRESSED ->
                                            runCatching { FileHelper.compressVideo(ozMedia) }.getOrDefault(ozMedia)
                                        // Falls back to the video itself when the media is not a
                                        // PureLiveVideo or has no best shot.
                                        Analysis.SizeReductionStrategy.UPLOAD_BEST_SHOT -> {
                                            (ozMedia as? PureLiveVideo)?.bestShotMedia ?: ozMedia
                                        }
                                        // A null here skips the add below, so this media is left
                                        // out of the list.
                                        Analysis.SizeReductionStrategy.UPLOAD_NOTHING -> null
                                    }
                                } else {
                                    ozMedia
                                }
                            }
                        }?.let { abstractMedia ->
                            add(
                                abstractMedia.apply {
                                    // Replaces any metadata already on the media object with a
                                    // single entry. For example, a score of 0.93 gives "0.93", and
                                    // a null score gives an empty value.
                                    metaData = mapOf(
                                        "on-device-liveness-confidence" to "${media.confidenceScore ?: ""}"
                                    )
                                }
                            )
                        }
                }
            }
        }

        /**
         * Uses folderId when given; otherwise it creates a folder from folderMeta. Returns the
         * folder id and a SourceMedia for every file in the folder, covering both media already
         * present and media just uploaded.
         */
        internal suspend fun uploadMedia(
            mediaSet: Set<PureLiveAbstractMedia>,
            folderMeta: Map<String, String>,
            folderId: String?,
            onStatusUpdateListener: (AnalysisStatus) -> Unit
        ): Pair<String, List<SourceMedia>> {
            val fId = folderId ?: service.addFolder(folderMeta).folderId
            val existingMedia = service.getFolder(fId).media
            // Each media expands to itself plus, for videos only, an optional best-shot photo
            // tagged PhotoSelfie (when sendBestShot is on and bestShotPath is set) and an optional
            // archive of on-device frames (when sendOnDeviceFrames is on and the archive is
            // non-empty).
            val mediaToUpload = mediaSet.flatMap { media ->
                listOfNotNull(
                    media,
                    (media as? PureLiveVideo)
                        ?.takeIf { config.sendBestShot }
                        ?.bestShotPath
                        ?.let {
                            PureLiveDocumentPhoto(
                                PureLiveMediaTag.PhotoSelfie,
                                it
                            )
                        },
                    (media as? PureLiveVideo)
                        ?.takeIf { config.sendOnDeviceFrames }
                        ?.let { getOnDeviceFramesArchive(it) }
                        ?.takeIf { it.exists() && it.length() > 0 }
                        ?.let {
                            PureLiveAbstractMedia.PureLiveShotSet(
                                tag = media.tag,
                                archivePath = it.absolutePath,
                                additionalTags = listOf("supp_ondeviceframe")
                            )
                        }
                )
            }
                .distinctBy { it.mediaFile.name }
                .filterNot { m ->
                    existingMedia.any { e -> e.originalName == m.mediaFile.name }
                }

            return Pair(
                fId,
                mediaToUpload
                    .mapIndexedNotNull { index, media ->
                        service.uploadMediaInternal(
                            fId,
                            media,
                        ) { uploadCount, percentage ->
                            onStatusUpdateListener(
                                AnalysisStatus.UploadingMedia(
                                    media,
                                    index,
                                    mediaToUpload.size,
                                    uploadCount,
                                    percentage
                                )
                            )
                        }
                    }
                    .let { uploadedMedia ->
                        existingMedia + uploadedMedia
                    }
                    .map { fileMeta ->
                        SourceMedia(
                            ozMedia = mediaSet.firstOrNull { it.mediaFile.name == fileMeta.originalName },
                            mediaId = fileMeta.mediaId,
                            mediaType = fileMeta.mediaType,
                            tags = fileMeta.tags,
                            originalName = fileMeta.originalName
                        )
                    }
            )
        }

        /**
         * Sends all analyses in one request, each tagged with its list index in metaData. Each
         * analysis gets the media ids of the SourceMedia whose ozMedia is in its mediaList.
         * Responses are matched back by that index, falling back to position, and the result is
         * keyed by analyseId. Unmatched analyses get a null key, and with duplicate keys toMap
         * keeps the last analysis.
         */
        internal suspend fun addServerAnalyses(
            analyses: List<Analysis>,
            folderId: String,
            sourceMedia: List<SourceMedia>
        ) = service.addFolderAnalyzes(
            folderId = folderId,
            AnalysesRequest(
                analyses.mapIndexed { index, analysis ->
                    AnalysesRequest.AnalyseRequest(
                        type = analysis.type.name,
                        metaData = mapOf("index" to index),
                        sourceMedia = sourceMedia
                            .filter { analysis.mediaList.contains(it.ozMedia) }
                            .mapNotNull { it.mediaId },
                        params = analysis.params
                    )
                }
            )
        )
            .let { response ->
                analyses.mapIndexed { index, analysis ->
                    (response.firstOrNull { it.metaData?.get("index") == index }
                        ?: response.getOrNull(index))
                        ?.analyseId to analysis
                }
            }
            .toMap()

        /**
         * The whole polling loop is bounded by SERVER_BASED_ANALYSIS_TIMEOUT (120 s). withTimeout
         * throws TimeoutCancellationException if the analyses are still processing by then.
         */
        internal suspend fun waitForServerResults(
            folderId: String,
            serverAnalysesMap: Map<String?, Analysis>,
            sourceMediaList: List<SourceMedia>
        ): List<AnalysisResult> = withTimeout(SERVER_BASED_ANALYSIS_TIMEOUT) {
            // Yields null while any analysis of the folder is still processing
            suspend fun getResolvedAnalysis() =
                service.getAnalyzesForFolder(folderId)
                    .takeIf { responses -> responses.none { it.isProcessing() } }
                    ?.map { response ->
                        val requestedAnalysis = serverAnalysesMap[response.analyseId]

                        // The resolution is matched to the enum name ignoring case, so "success"
                        // maps to SUCCESS. A missing or unknown value becomes FAILED.
                        val resolution = Resolution.values()
                            .firstOrNull { res ->
                                res.name.equals(response.resolution, true)
                            }
                            ?: Resolution.FAILED

                        // Builds one ResultMedia per requested media, all sharing the analysis
                        // resolution. The per-media score comes from the server media result whose
                        // image or video id equals the uploaded media id. keepMedia entries are
                        // appended unchanged.
                        val resultMedia = requestedAnalysis?.mediaList
                            ?.let { mediaList ->
                                mediaList.map { media ->
                                    val sourceMedia = sourceMediaList
                                        .firstOrNull { m -> m.ozMedia == media }
                                    val mediaResult = response.resultsMedia
                                        ?.firstOrNull { r ->
                                            r.sourceImageId == sourceMedia?.mediaId ||
                                                    r.sourceVideoId == sourceMedia?.mediaId
                                        }
                                    ResultMedia(
                                        resolution = resolution,
                                        type = requestedAnalysis.type,
                                        isOnDevice = false,
                                        sourceMedia = sourceMedia ?: SourceMedia(ozMedia = media),
                                        confidenceScore = mediaResult?.resultsData?.confidenceSpoofing?.toFloat()
                                    )
                                } + requestedAnalysis.keepMedia
                            }

                        // BIOMETRY takes confidenceBiometry with no fallback. Other types take
                        // confidenceSpoofing, or else the highest per-media score; for example,
                        // media scores 0.2 and 0.7 with no overall score give 0.7. error is set
                        // only for FAILED.
                        AnalysisResult(
                            resolution = resolution,
                            type = requestedAnalysis?.type ?: Analysis.Type.QUALITY,
                            mode = requestedAnalysis?.mode ?: Analysis.Mode.SERVER_BASED,
                            resultMedia = resultMedia ?: listOf(),
                            confidenceScore = (
                                    if (requestedAnalysis?.type == Analysis.Type.BIOMETRY)
                                        response.resultsData?.confidenceBiometry
                                    else
                                        response.resultsData?.confidenceSpoofing
                                            ?: resultMedia
                                                ?.mapNotNull { m -> m.confidenceScore }
                                                ?.maxOrNull()
                                    )
                                ?.toFloat(),
                            analysisId = response.analyseId,
                            error = if (resolution == Resolution.FAILED)
                                AnalysisResult.AnalysisError(response.errorMessage, response.errorCode)
                            else
                                null,
                            serverRawResponse = gson.toJson(response),
                        )
                    }

            // Each poll waits 2 s first, so even finished analyses are read only after one delay.
            // Within the timeout that allows about 60 polls.
            var resolvedAnalysis: List<AnalysisResult>?
            do {
                delay(2000)
                resolvedAnalysis = getResolvedAnalysis()
            } while (resolvedAnalysis == null)

            return@withTimeout resolvedAnalysis
        }

        /**
         * Builds a journal snapshot of the request. A media without a tag is logged with an empty
         * tag name.
         */
        fun AnalysisRequest.getAnalysisRequestForLog() = JournalEntry.Context.AnalysisRequest(
            analyses = analyses.map {
                JournalEntry.Context.AnalysisRequest.Analysis(
                    type = it.type.name,
                    mode = it.mode.name,
                    media = it.mediaList.map { media -> media.mediaName }
                )
            },
            folderMeta = folderMeta,
            folderId = folderId,
            media = mediaSet.map {
                JournalEntry.Context.AnalysisRequest.Media(
                    tag = it.tag?.name ?: "",
                    path = it.mediaFile.path,
                    name = it.mediaName
                )
            },
        )

        // Deletes the media files, ignoring any failure
        internal fun clearMediaFiles(mediaSet: Set<PureLiveAbstractMedia>) {
            // Only each media's own file is deleted. Best-shot or archive files derived during
            // upload are not part of this set.
            for (media in mediaSet) {
                runCatching { media.mediaFile.delete() }
            }
        }

        /**
         * Grabs three frames from the video (start, a middle point and end), scales them and packs
         * them into an archive file. Any exception along the way yields null, which simply omits
         * the archive from the upload.
         */
        private fun getOnDeviceFramesArchive(video: PureLiveVideo) = runCatching {
            val retriever = MediaMetadataRetriever().apply {
                // The stream is closed as soon as setDataSource returns, which
                // MediaMetadataRetriever allows for file descriptors.
                FileInputStream(video.videoPath).use { setDataSource(it.fd) }
            }
            // The duration metadata is in milliseconds and getFrameAtTime takes microseconds,
            // hence the factor 1000. When the metadata is missing, the duration is 0 and all three
            // frames come from time 0.
            val duration = (retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLong() ?: 0L) * 1000
            // For a 5000 ms video the middle timestamp is 2,500,000 µs, or 2,000,000 µs for
            // VideoSelfieScan because of the 2.5 divisor.
            listOf(
                0L,
                (duration / (
                        if (video.tag == PureLiveMediaTag.VideoSelfieScan) 2.5 else 2.0
                        )).toLong(),
                duration,
            )
                .let { timestamps ->
                    try {
                        // Frames the retriever cannot produce are dropped. The finally block
                        // releases the retriever even if extraction throws.
                        timestamps.mapNotNull {
                            retriever.getFrameAtTime(it, MediaMetadataRetriever.OPTION_CLOSEST)
                        }
                    } finally {
                        retriever.release()
                    }
                }
                .map {
                    // Every frame is forced to 240×320 without filtering, whatever its aspect
                    // ratio.
                    Bitmap.createScaledBitmap(it, 240, 320, false)
                }
                .let {
                    FileHelper.packBitmaps(CoreInternal.context, it)
                }
        }.getOrNull()
    }

    /**
     * Media go into a set, so adding an equal media twice keeps a single entry, while analyses
     * keep their insertion order and duplicates.
     */
    class Builder {
        private var analyses = mutableListOf<Analysis>()
        private var mediaList = mutableSetOf<PureLiveAbstractMedia>()
        private var folderMeta = HashMap<String, String>()
        private var folderId: String? = null

        fun setFolderId(folderId: String?): Builder {
            this.folderId = folderId
            return this
        }

        fun uploadMedia(media: PureLiveAbstractMedia): Builder {
            this.mediaList.add(media)
            return this
        }

        fun uploadMedia(list: List<PureLiveAbstractMedia>): Builder {
            this.mediaList.addAll(list)
            return this
        }

        fun uploadMedia(vararg medias: PureLiveAbstractMedia): Builder {
            this.mediaList.addAll(medias)
            return this
        }

        fun addAnalyses(vararg analyses: Analysis): Builder {
            analyses.forEach { addAnalysis(it) }
            return this
        }

        fun addAnalyses(analyses: List<Analysis>): Builder {
            analyses.forEach { addAnalysis(it) }
            return this
        }

        fun addAnalysis(analysis: Analysis): Builder {
            // Rejects an analysis with no media. In addAnalyses, analyses before the failing one
            // stay added.
            if (analysis.mediaList.isEmpty()) throw NoMediaInAnalysisException(analysis)
            this.analyses.add(analysis)
            return this
        }

        fun addFolderMeta(vararg metaData: Pair<String, String>): Builder {
            // A repeated key overwrites the earlier value, in both overloads.
            metaData.forEach { this.folderMeta[it.first] = it.second }
            return this
        }

        fun addFolderMeta(metaData: Map<String, String>): Builder {
            this.folderMeta.putAll(metaData)
            return this
        }

        fun build(): AnalysisRequest {
            // Throws only when both media and analyses are empty, so a request with media but no
            // analyses is accepted.
            if (mediaList.isNullOrEmpty() && analyses.isNullOrEmpty()) throw NoAnalysisException()
            return AnalysisRequest(analyses, mediaList, folderMeta, folderId)
        }
    }

    companion object {
        /**
         * In milliseconds; used as the withTimeout limit for server-result polling.
         */
        const val SERVER_BASED_ANALYSIS_TIMEOUT = 120_000L
    }
}
