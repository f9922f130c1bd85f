/*
 * Streams an in-memory byte array as an OkHttp request body in chunks of up to 8192 bytes, calling
 * the optional listener with an integer percentage before each chunk is written to the sink.
 */
package com.calnevia.live.network

import java.io.ByteArrayInputStream
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class ProgressRequestBody(
    private val bytes: ByteArray,
    private val listener: ((progress: Int) -> Unit)?
) : RequestBody() {

    override fun contentType(): MediaType? {
        return null
    }

    override fun contentLength(): Long {
        return bytes.size.toLong()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val fileLength = bytes.size.toLong()
        val buffer = ByteArray(8192)
        var uploaded: Long = 0
        ByteArrayInputStream(bytes).use { input ->
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                // The percentage counts bytes written before this chunk: for 20000 bytes the
                // listener sees 0, 40, then 81. An empty array never enters the loop, so the zero
                // length is never divided by.
                val percentage = 100.0f * uploaded.toFloat() / fileLength.toFloat()
                listener?.invoke(percentage.toInt())
                uploaded += read.toLong()
                sink.write(buffer, 0, read)
            }
        }
    }
}
