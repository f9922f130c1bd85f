/*
 * Runs the on-device liveness and biometry checks over captured media and writes each step to the
 * journal. Each internal entry point first checks the full-SDK build flag and the license. It then
 * logs a start entry, turns the media into bitmaps, scores them with lazily created models and
 * logs a result entry. Liveness scores each frame and takes a median per media item, which passes
 * when it is at or below its threshold. Biometry crops and aligns one image per media item and
 * passes when the weakest score between neighbouring images reaches its threshold. preload can be
 * called early so that the two models are built off the calling thread.
 */
package com.calnevia.live.analysis.ondevice

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Size
import com.calnevia.live.BuildConfig
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.analysis.ondevice.analyzers.Analyzer
import com.calnevia.live.analysis.ondevice.analyzers.BioAnalyzer
import com.calnevia.live.analysis.ondevice.analyzers.PodiumAnalyzer
import com.calnevia.live.analysis.ondevice.analyzers.SpoofingAnalyzer
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.utils.calculateHash
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/**
 * The only state is the three lazily created analyzers, which every call shares.
 */
object OnDeviceAnalyzer {
    /**
     * This is read from CoreInternal on first use. preload does not touch it, so the first
     * biometry call is the first to read it.
     */
    private val faceLandMarksAnalyzer: PodiumAnalyzer by lazy {
        CoreInternal.podiumAnalyzer
    }
    internal val livenessAnalyzer: Analyzer<Bitmap?, Float> by lazy {
        SpoofingAnalyzer()
    }
    internal val bioAnalyzer: Analyzer<Pair<Bitmap, Bitmap>, Float> by lazy {
        BioAnalyzer()
    }
    /**
     * Liveness scores pass at or below their limit, and biometry scores pass at or above theirs.
     * Because a lower liveness score passes, the hybrid limit of 0.3 is the stricter one.
     */
    private const val LIVENESS_ANALYSIS_THRESHOLD = 0.5
    private const val LIVENESS_HYBRID_ANALYSIS_THRESHOLD = 0.3
    private const val BIOMETRY_ANALYSIS_THRESHOLD = 0.84

    /**
     * Reading the two lazy properties on a new thread runs their initializers there, so the models
     * can be built before the first analysis. A call that arrives before that finishes waits on
     * the synchronized lazy.
     */
    internal fun preload() {
        thread {
            livenessAnalyzer
            bioAnalyzer
        }
    }

    /**
     * Aligns the face on every image, compares each pair of neighbouring frames
     * and takes the minimum score as the total result
     */
    internal fun runOnDeviceBiometryAnalysis(mediaList: List<PureLiveAbstractMedia>)
    : Triple<Boolean, Float, Map<PureLiveAbstractMedia, Pair<Boolean, Float>>?> {
        // Both guards run before anything is logged, so a call they block leaves no journal entry.
        if (!BuildConfig.IS_FULL_SDK) throw PureLiveException("To run the on-device analysis, please ensure you use the full SDK version")
        if (!PureLiveLivenessSDK.licenseManager.isOnDeviceLivenessEnabled) throw PureLiveException("On-device-liveness is disabled by license")
        logOnDeviceAnalysisStart(
            Analysis.Type.BIOMETRY,
            mediaList.map { it.mediaName },
            bioAnalyzer.modelName(),
            false
        )
        // Media without an imagePath are dropped without notice. These size checks run after the
        // start entry is logged, so a rejected call still leaves that entry.
        val mediaPathList = mediaList.mapNotNull { it.imagePath }
        if (mediaPathList.isEmpty()) throw PureLiveException("No media found")
        if (mediaPathList.size < 2) throw PureLiveException("Media list must consist of at least 2 elements")
        val alignedFrameList = mediaPathList.map { mediaPath ->
            getAlignedFrame(mediaPath).also {
                // Each aligned frame is also written as a PNG with a random name into filesDir;
                // the stream is closed and the face image deleted once it is written.
                val file = File(
                    CoreInternal.context.filesDir,
                    "${UUID.randomUUID()}.png"
                )
                FileOutputStream(file).use { stream ->
                    it.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        stream
                    )
                }
                file.delete()
            }
        }

        // Neighbouring frames are scored as pairs, and a pair whose analysis throws counts as 0,
        // which fails the check. For example, frames A, B and C give the pairs (A,B) and (B,C).
        // Scores of 0.9 and 0.8 give a total of 0.8, which is below 0.84, so the result is false.
        val resultList = alignedFrameList
            .zipWithNext()
            .map {
                runCatching { bioAnalyzer.analyzeData(it) }.getOrDefault(0f)
            }
        // At least two frames give at least one pair, so the 0f fallback is not reached here.
        val totalResult = resultList.minOrNull() ?: 0f
        val totalSuccess = totalResult.toDouble() >= BIOMETRY_ANALYSIS_THRESHOLD
        logOnDeviceAnalysisResult(
            Analysis.Type.BIOMETRY,
            resultList,
            totalResult.toDouble(),
            totalSuccess,
            BIOMETRY_ANALYSIS_THRESHOLD
        )
        // For biometry the per-media map is always null.
        return Triple(totalSuccess, totalResult, null)
    }

    internal fun runOnDeviceLivenessAnalysis(
        mediaList: List<PureLiveAbstractMedia>,
        isHybrid: Boolean = false
    ): Triple<Boolean, Float, Map<PureLiveAbstractMedia, Pair<Boolean, Float>>> {
        if (!BuildConfig.IS_FULL_SDK) throw PureLiveException("To run the on-device analysis, please ensure you use the full SDK version")
        if (!PureLiveLivenessSDK.licenseManager.isOnDeviceLivenessEnabled) throw PureLiveException("On-device-liveness is disabled by license")
        logOnDeviceAnalysisStart(
            Analysis.Type.QUALITY,
            mediaList.map { it.mediaName },
            livenessAnalyzer.modelName(),
            isHybrid
        )
        if (mediaList.isEmpty()) throw PureLiveException("No media found")
        // The hybrid flag changes only the limit and the start event; frame extraction and scoring
        // are the same.
        val livenessAnalysisThreshold = if (isHybrid) {
            LIVENESS_HYBRID_ANALYSIS_THRESHOLD
        } else {
            LIVENESS_ANALYSIS_THRESHOLD
        }
        // This gathers every raw frame score across all media, in media order, for the result log
        // only. The pass decision uses the per-media medians.
        val resultList = arrayListOf<Float>()
        val mediaResult = mediaList.associateWith { media ->
            runOnDeviceLivenessAnalysis(media)
                .also { resultList.addAll(it) }
                .sorted()
                .takeIf(List<Float>::isNotEmpty)
                ?.run {
                    // The median is taken on sorted scores. Sorted [0.1, 0.2, 0.4] has middleIndex
                    // 1 and gives 0.2. Sorted [0.2, 0.6] averages indices 0 and 1 and gives 0.4. A
                    // single score is its own median. A media item with no scores gets (false,
                    // 1f), so one unreadable item fails the whole run.
                    val middleIndex = size / 2
                    val median = if (middleIndex != 0 && size % 2 == 0) {
                        (get(middleIndex - 1) + get(middleIndex)) / 2
                    } else {
                        get(middleIndex)
                    }
                    (median <= livenessAnalysisThreshold) to median
                }
                ?: (false to 1f)
        }
        // Every media item must pass; mediaList is not empty, so average() is a number.
        val totalSuccess = mediaResult.map { it.value.first }.all { it }
        // This is the average of the per-media medians, counting 1 for each media item that
        // yielded no scores. For example, medians 0.2 and 0.4 give 0.3.
        val totalResult = mediaResult.map { it.value.second }
        logOnDeviceAnalysisResult(
            Analysis.Type.QUALITY,
            resultList,
            totalResult.average(),
            totalSuccess,
            livenessAnalysisThreshold
        )
        return Triple(totalSuccess, totalResult.average().toFloat(), mediaResult)
    }

    /**
     * Takes frames from the media (start, middle and end for a video) and returns
     * the liveness score of each frame; empty on any failure
     */
    private fun runOnDeviceLivenessAnalysis(media: PureLiveAbstractMedia): List<Float> {
        // Any exception while reading the media yields an empty list, which the caller turns into
        // a failing (false, 1) result.
        val bitmapList = runCatching {
            when (media) {
                is PureLiveAbstractMedia.PureLiveVideo -> {
                    val retriever = MediaMetadataRetriever()
                    // The retriever is released on every path, a failure included.
                    try {
                        FileInputStream(media.videoPath).use { retriever.setDataSource(it.fd) }
                        val videoDuration =
                            retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION
                            )?.toLong()
                                ?: 0
                        // The duration is in milliseconds and getFrameAtTime takes microseconds.
                        // For example, 4000 ms gives timestamps of 0, 2,000,000 and 4,000,000 µs.
                        // A missing duration makes all three timestamps 0.
                        val durationInMcSeconds = videoDuration * 1000
                        val timestamps = listOf(
                            0L,
                            durationInMcSeconds / 2,
                            durationInMcSeconds
                        )
                        // getFrameAtTime can return null for a timestamp; the analyzer scores a null
                        // bitmap 1, a failing score.
                        val bitmaps = timestamps.map {
                            retriever.getFrameAtTime(
                                it,
                                MediaMetadataRetriever.OPTION_CLOSEST
                            )
                        }
                        // The resolution is written height first, and it is empty when the first
                        // frame is null.
                        PureLiveLogger.logJournal(
                            event = JournalEntry.Event.ON_DEVICE_VIDEO_INFO,
                            context = JournalEntry.Context(
                                onDeviceVideoInfo = JournalEntry.Context.OnDeviceVideoInfo(
                                    name = media.mediaName,
                                    hash = media.mediaFile.calculateHash(),
                                    durationMillis = videoDuration,
                                    resolution = bitmaps.firstOrNull()?.let {
                                        "${it.height}x${it.width}"
                                    }.orEmpty(),
                                    sizeBytes = media.mediaFile.length(),
                                    usedTimeMicrosecondsArray = timestamps
                                )
                            )
                        )
                        bitmaps
                    } finally {
                        retriever.release()
                    }
                }

                is PureLiveAbstractMedia.PureLiveShotSet -> {
                    // The inner runCatching makes a broken archive give an empty list for this
                    // case. generateSequence stops when nextEntry returns null. Each entry is read
                    // whole and decoded, and one list slot is kept per entry even when decoding
                    // yields null.
                    runCatching {
                        ZipInputStream(FileInputStream(media.archivePath)).use { zipInputStream ->
                            generateSequence { zipInputStream.nextEntry }
                                .map { zipInputStream.readBytes() }
                                .map { BitmapFactory.decodeStream(ByteArrayInputStream(it)) }
                                .toList()
                        }
                    }.getOrDefault(emptyList())
                }

                is PureLiveAbstractMedia.PureLiveDocumentPhoto -> {
                    // The image info is logged before decoding. If that info cannot be built, it
                    // is logged as null.
                    PureLiveLogger.logJournal(
                        event = JournalEntry.Event.ON_DEVICE_IMAGE_INFO,
                        context = JournalEntry.Context(
                            imageInfo = getOnDeviceImageInfo(media.photoPath)
                        )
                    )
                    listOf(BitmapFactory.decodeFile(media.photoPath))
                }
            }
        }.getOrDefault(emptyList())
        // If scoring any one frame throws, the scores of every frame of this media item are
        // discarded, not only that frame's.
        return runCatching {
            if (bitmapList.isEmpty()) {
                emptyList()
            } else {
                bitmapList.map { livenessAnalyzer.analyzeData(it) }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Crops the image to 3:4, finds facial landmarks on it and aligns it. If no FacialLandmarks
     * output comes back, the cropped image is returned unaligned and nothing is logged.
     */
    private fun getAlignedFrame(imagePath: String): Bitmap {
        val img = getFrameForBiometryAnalysis(imagePath)
        val landmarks = faceLandMarksAnalyzer.analyzeBitmap(img).values
            .mapNotNull { it as? AnalysisOutput.FacialLandmarks }
            .firstOrNull()
        val data = landmarks?.data ?: return img
        // Each landmark row is scaled: its first value is divided by 240 and every other value by
        // 320. For example, the row [120, 160] becomes [0.5, 0.5].
        val list = data
            .map { row ->
                row
                    .mapIndexed { index, value ->
                        val divider = if (index == 0) 240.0 else 320.0
                        value.toDouble() / (divider)
                    }
                    .toDoubleArray()
            }
        val formattedList = list.toTypedArray()
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ON_DEVICE_ALIGN_FACE,
            context = JournalEntry.Context(
                alignFaceInfo = JournalEntry.Context.AlignFaceInfo(
                    inputInfo = getOnDeviceImageInfo(imagePath),
                    outputLandmarks = formattedList.map { it.toList() }
                )
            )
        )
        return AlignUtils.align(srcImage = img, facialLandmarks = formattedList)
    }

    /**
     * Trims the decoded image to a width:height ratio of 3:4. A 600x1000 image is narrower than
     * that (2400 < 3000), so it keeps width 600 and gets height 800. A 1000x1000 image is wider
     * (4000 > 3000), so it gets width 750. An image that is exactly 3:4 is returned as it is.
     */
    private fun getFrameForBiometryAnalysis(path: String): Bitmap {
        val bitmap = BitmapFactory.decodeFile(path)
        val width = bitmap.width
        val height = bitmap.height
        val neededSize = when {
            width * 4 < height * 3 -> {
                val newWidth = width
                val newHeight = (width / 0.75f).toInt()
                Size(newWidth, newHeight)
            }

            width * 4 > height * 3 -> {
                val newWidth = (height * 0.75f).toInt()
                val newHeight = height
                Size(newWidth, newHeight)
            }

            else -> return bitmap
        }
        // The crop starts at the top-left corner, so only the right or the bottom edge is cut off.
        return Bitmap.createBitmap(bitmap, 0, 0, neededSize.width, neededSize.height)
    }

    private fun logOnDeviceImageInfo(imagePath: String) {
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ON_DEVICE_IMAGE_INFO,
            context = JournalEntry.Context(
                imageInfo = getOnDeviceImageInfo(imagePath)
            )
        )
    }

    private fun logOnDeviceAnalysisStart(
        type: Analysis.Type,
        mediaList: List<String>,
        modelName: String,
        isHybrid: Boolean,
    ) {
        // A hybrid run logs a separate start event, and the rest of the context is the same.
        PureLiveLogger.logJournal(
            event = if (isHybrid) JournalEntry.Event.HYBRID_ANALYSIS_START else JournalEntry.Event.ON_DEVICE_ANALYSIS_START,
            context = JournalEntry.Context(
                analysisType = type.name,
                mediaNamesList = mediaList,
                modelName = modelName
            )
        )
    }

    private fun logOnDeviceAnalysisResult(
        type: Analysis.Type,
        scores: List<Float>,
        totalScore: Double,
        isSuccess: Boolean,
        threshold: Double,
    ) {
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ON_DEVICE_ANALYSIS_RESULT,
            context = JournalEntry.Context(
                analysisType = type.name,
                scores = scores,
                totalScore = totalScore,
                isSuccess = isSuccess,
                thresholdLimit = threshold
            )
        )
    }

    /**
     * Any failure, such as a file that cannot be decoded, gives null. The type is the text after
     * the last dot, or the whole path when there is no dot.
     */
    private fun getOnDeviceImageInfo(imagePath: String): JournalEntry.Context.OnDeviceImageInfo? {
        return runCatching {
            JournalEntry.Context.OnDeviceImageInfo(
                name = imagePath,
                hash = File(imagePath).calculateHash().orEmpty(),
                resolution = BitmapFactory.decodeFile(imagePath).let { "${it.height}x${it.width}" },
                sizeBytes = File(imagePath).length(),
                type = imagePath.substringAfterLast(".")
            )
        }.getOrNull()
    }
}
