/*
 * Manages app-private storage for captured media and logs: it creates video files, saves bitmaps
 * as JPEGs, packs bitmaps or existing files into ZIP archives, deletes media directories and
 * re-encodes videos through the Media3 Transformer. Video files live under "oz_video", which
 * clearMediaFiles deletes, and saveBitmap and packFiles write under "oz_media", which clearFiles
 * deletes. Failures mostly come back as null or a failed Result rather than as thrown exceptions.
 * compressVideo suspends until the Transformer listener reports completion or an error, and on an
 * error it hands back the original media.
 */
package com.calnevia.live.system

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveMediaTag
import com.calnevia.live.logging.PureLiveLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object FileHelper {

    internal fun initFile(context: Context, fileName: String): File {
        // getDir creates the directory when it is absent, so the mkdir call only acts if it was
        // removed in between.
        val directory = context.getDir("oz_video", Context.MODE_PRIVATE)
        if (!directory.exists()) directory.mkdir()
        val file = File(directory, fileName)
        // An existing file of the same name is reused, not truncated, so earlier content stays
        // until it is overwritten.
        if (!file.exists())
            file.createNewFile()

        file.deleteOnExit()
        return file
    }

    /**
     * The Result holds the deleteRecursively outcome, null when the directory is missing, or the
     * caught exception.
     */
    internal fun clearMediaFiles(context: Context): Result<Boolean?> = runCatching {
        val directory = context.getDir("oz_video", Context.MODE_PRIVATE)
        if (directory.exists() && directory.isDirectory) {
            directory.deleteRecursively()
        } else null
    }

    /**
     * Resolved on every access: a file longer than 20_000_000_000 bytes is deleted and recreated
     * empty, and a missing file is recreated.
     */
    internal val logFile: File get() {
        val directory = CoreInternal.context.getDir("logs", Context.MODE_APPEND)
        if (!directory.exists()) directory.mkdir()
        val file = File(directory, "default.log.txt")
        if (file.length() > 20_000_000_000L)
            file.delete()
        if (!file.exists())
            file.createNewFile()
        return file
    }

    internal fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        val directory = context.getDir("oz_media", Context.MODE_PRIVATE)
        val file = File(directory, UUID.randomUUID().toString() + ".jpg")
        // JPEG at quality 100; use closes the stream even when compress throws.
        FileOutputStream(file).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        }
        // An empty file, as when compress writes nothing, yields null, but the empty file stays on
        // disk.
        return if (file.length() > 0) file.absolutePath
        else null
    }

    internal fun packBitmaps(context: Context, bitmaps: List<Bitmap>): File? {
        return try {
            val directory = context.getDir("media", Context.MODE_PRIVATE)
            val file = File(directory, UUID.randomUUID().toString() + ".zip")
            // An empty list still yields a valid archive with no entries.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { zipOutputStream ->
                val buffer = ByteArray(8_192) // 8KB
                bitmaps.forEach { bitmap ->
                    ByteArrayOutputStream().use { event ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, event)
                        // Each bitmap gets a random UUID entry name, so entry names never depend
                        // on list order or content.
                        val zipEntry = ZipEntry("${UUID.randomUUID()}.jpg")
                        zipOutputStream.putNextEntry(zipEntry)
                        BufferedInputStream(ByteArrayInputStream(event.toByteArray())).use { inputStream ->
                            while (true) {
                                // read returns at most 8_192 bytes per call and -1 at the end,
                                // e.g. a 20,000-byte JPEG is copied as 8192, 8192 and 3616 bytes.
                                val length = inputStream.read(buffer)
                                if (length == -1) break
                                zipOutputStream.write(buffer, 0, length)
                            }
                        }
                    }
                }
            }
            return file
        } catch (e: Exception) {
            // Any exception from compressing, zipping or I/O gives null; a partly written archive
            // stays in "media".
            null
        }
    }

    internal fun packFiles(context: Context, files: List<String>): String? {
        return try {
            val directory = context.getDir("oz_media", Context.MODE_PRIVATE)
            val file = File(directory, UUID.randomUUID().toString() + ".zip")
            ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { zipOutputStream ->
                val buffer = ByteArray(8_192) // 8KB
                files.forEach { path ->
                    val zipEntry = ZipEntry(File(path).name)
                    zipOutputStream.putNextEntry(zipEntry)
                    // A missing path throws FileNotFoundException here, which also yields null.
                    BufferedInputStream(FileInputStream(path)).use { inputStream ->
                        while (true) {
                            val length = inputStream.read(buffer)
                            if (length == -1) break
                            zipOutputStream.write(buffer, 0, length)
                        }
                    }
                }
            }
            return file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    internal fun clearFiles(context: Context): Result<Boolean?> = runCatching {
        val directory = context.getDir("oz_media", Context.MODE_PRIVATE)
        if (directory.exists() && directory.isDirectory) {
            directory.deleteRecursively()
        } else null
    }

    internal suspend fun compressVideo(
        media: PureLiveAbstractMedia,
    ): PureLiveAbstractMedia = withContext(Dispatchers.Main) {
        suspendCoroutine {
            val parentFolder = media.mediaFile.parent
            val fileName = "compressed_${media.mediaFile.name}"
            // The output sits beside the source with a prefix, e.g. /d/a.mp4 becomes
            // /d/compressed_a.mp4.
            val file = File(parentFolder, fileName).apply { deleteOnExit() }

            val uri = Uri.fromFile(media.mediaFile)
            val mediaItem = MediaItem.fromUri(uri)
            // Drops frames to reach a target of about 15 frames per second; the video effect list
            // is empty because only this one is used.
            val effects = listOf(FrameDropEffect.createDefaultFrameDropEffect(15F))
            val editedMedia = EditedMediaItem.Builder(mediaItem)
                .setEffects(Effects(emptyList(), effects))
                .build()

            Transformer.Builder(CoreInternal.context)
                .setMuxerFactory(DefaultMuxer.Factory(3000))
                .addListener(object : Transformer.Listener {

                    @SuppressLint("UnsafeOptInUsageError")
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        super.onCompleted(composition, result)

                        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Compressing completed. " +
                            "Output Size: ${media.mediaFile.length()} --> ${file.length()}")

                        // A missing or empty output falls back to the original media; otherwise a
                        // new video keeps the tags and uses Blank when the tag is null.
                        val mediaFile = if (!file.exists() || file.length() == 0L)
                            media
                        else PureLiveAbstractMedia.PureLiveVideo(
                            tag = media.tag ?: PureLiveMediaTag.Blank,
                            videoPath = file.absolutePath,
                            additionalTags = media.additionalTags
                        )

                        it.resume(mediaFile)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException,
                    ) {
                        super.onError(composition, result, exception)
                        PureLiveLogger.logError(exception.stackTraceToString())
                        // On an export error the caller resumes with the uncompressed media after
                        // the stack trace is logged.
                        it.resume(media)
                    }
                })
                .build()
                .start(editedMedia, file.absolutePath)
        }
    }
}
