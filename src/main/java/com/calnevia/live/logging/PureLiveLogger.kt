/*
 * Routes log messages and journal events to logcat, a log file and a stored journal that is
 * uploaded in batches. log, logError and logB64Image all end in logJournal, which filters by
 * logLevel and queues the entry. One background thread serializes each queued entry, passes it
 * through NativeLibWrapper.encryptLogData and stores it through Persist. A sender thread reads the
 * stored batches, reverses the encoding, shifts the timestamps and uploads them, removing rows
 * only after success. File output has its own queue and thread, which clearLog stops and restarts.
 */
package com.calnevia.live.logging

import android.util.Base64
import android.util.Log
import com.calnevia.live.core.NativeLibWrapper
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.StatusListener
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.system.FileHelper
import com.calnevia.live.utils.gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * The init block runs on first access of the object, starting the worker threads; the persist and
 * sender loops never exit.
 */
object PureLiveLogger {

    /**
     * Only the file-logging thread formats with this, and clearLog joins the old thread before
     * starting a new one.
     */
    private val format: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
    /**
     * Unbounded, so put never blocks callers of log; lines still queued when the file thread stops
     * are written by the next thread.
     */
    private val fileLoggingQueue = LinkedBlockingQueue<Pair<String, String>>()
    private val persistLoggingQueue = LinkedBlockingQueue<JournalEntry>()

    internal var logging: PureLiveLogging = PureLiveLogging()

    internal var logLevel: LogLevel = LogLevel.INFO

    /**
     * One id per process, stamped on every journal entry.
     */
    internal var eventsSessionId = UUID.randomUUID().toString()
    internal var scenarioSessionId: String? = null
    internal var actionSessionId: String? = null

    private var fileLoggingThread: Thread? = null

    init {
        startFileLogging()

        thread(name = "PureLivePersistLoggingQueue") {
            while (true) {
                val entry = persistLoggingQueue.take()

                // A failure drops just this entry and the loop keeps taking.
                runCatching {
                    val entryJson = gson.toJson(entry)
                    // The JSON is Base64-encoded before the native call, and the returned bytes
                    // are Base64-encoded again so they can be stored as text.
                    val encryptedBytes = NativeLibWrapper.encryptLogData(Base64.encode(entryJson.toByteArray(), Base64.DEFAULT))
                    val encryptedB64 = Base64.encode(encryptedBytes, Base64.DEFAULT).toString(Charsets.UTF_8)

                    // Stored with the local clock time; the NTP offset is only applied when
                    // uploading.
                    Persist.putJournalEntry(entry.timestamp, encryptedB64)
                }
            }
        }

        thread(name = "PureLiveLogSender") {
            Thread.sleep(2000)

            do {
                // Caches the offset so NtpHelper is asked at most once per 30-second cycle,
                // however many batches follow.
                var first: Long? = null
                var pendingEntries = runCatching { Persist.takeJournalEntries() }.getOrNull()

                while (pendingEntries != null && pendingEntries.entries.isNotEmpty()) {
                    // Stored timestamps are shifted by the NTP offset before upload
                    val offset: Long = first ?: NtpHelper.obtainTimeOffset().also { first = it }
                    // Rows that fail to decode are dropped here but still fall under lastRowId, so
                    // a successful upload removes them too. A stored timestamp of 1000 with an
                    // offset of 250 is uploaded as 1250.
                    val entries = pendingEntries.entries.mapNotNull {
                        try {
                            val decryptedJsonB64 = NativeLibWrapper.decryptLogData(Base64.decode(it, Base64.DEFAULT))
                            val entry = gson.fromJson(
                                Base64.decode(decryptedJsonB64, Base64.DEFAULT).toString(Charsets.UTF_8),
                                JournalEntry::class.java
                            )
                            entry.copy(
                                timestamp = entry.timestamp + offset
                            )
                        } catch (ex: Exception) {
                            null
                        }
                    }

                    // A batch where every row failed to decode counts as success, so those rows
                    // are consumed and are not retried on every cycle.
                    val success = entries.isEmpty() || executeUploadEvents(entries)
                    if (success) {
                        runCatching { Persist.consumeJournalEntries(pendingEntries.lastRowId) }
                    }

                    // After a failed upload the inner loop ends and the same rows are taken again
                    // on the next cycle.
                    pendingEntries = if (success && pendingEntries.hasMore) {
                        runCatching { Persist.takeJournalEntries() }.getOrNull()
                    } else null
                }
                Thread.sleep(30000)

            } while (true)
        }
    }

    private fun executeUploadEvents(entries: List<JournalEntry>): Boolean {
        // Capacity one is enough for the single result; take() blocks the sender thread until a
        // listener callback runs.
        val statusQueue = ArrayBlockingQueue<Boolean>(1)
        PureLiveLivenessSDK.service.uploadEvents(entries, object : StatusListener<Unit> {
            override fun onSuccess(result: Unit) {
                complete(true)
            }

            override fun onError(error: PureLiveException) {
                complete(false)
            }

            private fun complete(success: Boolean) {
                statusQueue.put(success)
            }
        })
        return statusQueue.take()
    }

    fun log(tag: String, message: String) {
        // Shadows the parameter so every sink gets the thread description prefix.
        val message = "[${Thread.currentThread()}] $message"

        if (logging.allowDefaultLogging) {
            Log.w(tag, message)
        }
        if (logging.allowFileLogging) {
            fileLoggingQueue.put(tag to message)
        }
        // Lines tagged "server" reach only logcat and the file, never the journal.
        if (tag != "server") {
            logJournal(
                JournalEntry.Event.LOG,
                JournalEntry.Context(message = message)
            )
        }
    }

    fun logError(message: String? = null, errorContext: JournalEntry.Context.ErrorContext? = null) {
        logJournal(
            JournalEntry.Event.ERROR,
            JournalEntry.Context(
                message = message,
                error = errorContext
            )
        )
    }

    /**
     * The stored payload is Base64 of a zip with one entry, named after the event, holding the
     * Base64 image; any failure while building it skips the entry without a message.
     */
    fun logB64Image(event: JournalEntry.Event, byteArray: ByteArray) {
        val byteArrayZip = runCatching {
            val imageB64 = Base64.encode(byteArray, Base64.DEFAULT)
            ByteArrayOutputStream().use { byteArrayOutputStream ->
                ZipOutputStream(BufferedOutputStream(byteArrayOutputStream)).use { zout ->
                    val buffer = ByteArray(imageB64.size)
                    val zipEntry = ZipEntry(event.name)
                    zout.putNextEntry(zipEntry)
                    BufferedInputStream(ByteArrayInputStream(imageB64)).use { input ->
                        do {
                            val count = input.read(buffer)
                            if (count == -1) {
                                break
                            }
                            zout.write(buffer, 0, count)
                        } while (true)
                    }
                }

                byteArrayOutputStream.toByteArray()
            }
        }.getOrNull() ?: return

        val zippedImageB64 = Base64.encode(byteArrayZip, Base64.DEFAULT)

        logJournal(
            event = event,
            context = JournalEntry.Context(base64Image = zippedImageB64.toString(Charsets.UTF_8))
        )
    }

    fun logJournal(event: JournalEntry.Event, context: JournalEntry.Context) {
        val entry = JournalEntry(
            uuid = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            event = event.value,
            context = context,
            eventsSessionId = eventsSessionId,
            scenarioSessionId = scenarioSessionId,
            actionSessionId = actionSessionId
        ).let {
            // LOG events rank as DEBUG, ERROR events as ERROR, and every other event as INFO.
            val entryLogLevel = when (it.event) {
                JournalEntry.Event.LOG.value -> LogLevel.DEBUG
                JournalEntry.Event.ERROR.value -> LogLevel.ERROR
                else -> LogLevel.INFO
            }

            it.takeIf { logLevel.shouldLog(entryLogLevel) }
        } ?: return

        // The observer only sees entries that passed the level filter, and it sees them before
        // they are stored.
        logging.journalObserver?.update(entry.toString())

        persistLoggingQueue.put(entry)
    }

    private fun startFileLogging() {
        // These locals are captured by the thread lambda, so each started thread owns its own
        // stream and writer.
        var fileOutputStream: FileOutputStream? = null
        var writer: BufferedWriter? = null

        fileLoggingThread = thread(name = "PureLiveFileLoggingQueue") {
            try {
                while (true) {
                    val (tag, message) = fileLoggingQueue.take()
                    // The file opens lazily on the first message; if opening fails, that message
                    // is dropped and the next one retries.
                    if (fileOutputStream == null) {
                        val (stream, bufWriter) = runCatching {
                            val outputStream = FileOutputStream(FileHelper.logFile)
                            Pair(outputStream, BufferedWriter(OutputStreamWriter(outputStream)))
                        }.getOrNull() ?: continue
                        fileOutputStream = stream
                        writer = bufWriter
                    }

                    runCatching {
                        writer!!.write("${format.format(Date())}  $tag: $message")
                        writer!!.newLine()
                        // Flushing and syncing each line puts it on storage before the next
                        // message is taken.
                        writer!!.flush()
                        fileOutputStream!!.fd.sync()
                    }
                }
            } catch (_: InterruptedException) {
                // The thread ends here, so the file it opened is closed.
                runCatching { writer?.close() }
            }
        }
    }

    /**
     * Returns an empty string when the file is missing or cannot be read.
     */
    internal fun readLog(): String {
        return runCatching { String(FileHelper.logFile.readBytes(), charset("UTF-8")) }
            .getOrDefault("")
    }

    internal fun clearLog() {
        // The field is cleared before joining. Interrupting and then joining lets the old thread
        // close its writer before the file is deleted and a fresh thread reopens it.
        val fileLoggingThreadSnapshot = fileLoggingThread

        this.fileLoggingThread = null
        if (fileLoggingThreadSnapshot != null) {
            fileLoggingThreadSnapshot.interrupt()
            fileLoggingThreadSnapshot.join()
        }
        runCatching { FileHelper.logFile.delete() }
        startFileLogging()
    }
}
