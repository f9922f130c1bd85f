/*
 * Logs each API call to the journal: first the request, then the response or the error, linked by
 * the X-Lamb-TraceID value, which is null when the header is absent. Event-session uploads are not
 * logged, and authorize calls have their request body omitted and their response body masked. The
 * result of proceeding is held so logging finishes before any failure is rethrown.
 */
package com.calnevia.live.network.interceptors

import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import kotlin.io.use
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okio.Buffer

/**
 * Interceptor to log API requests and responses.
 */
internal class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url()
        val traceId = request.header("X-Lamb-TraceID")
        // skip logging if the request is sending event logs to the server

        val shouldLog = !url.toString().endsWith("/api/event_sessions")
        val isAuthorize = url.toString().contains("/api/authorize")

        if (shouldLog) {
            // Copies the body only when its content type equals plain application/json. Writing
            // into a separate buffer leaves the request unchanged, and a failed write gives a null
            // body.
            val body: String? = if (request.body()?.contentType() == MediaType.get("application/json") && !isAuthorize) {
                runCatching {
                    Buffer().use {
                        request.body()?.writeTo(it)
                        it.readUtf8().also { _ ->
                            it.clear()
                        }
                    }
                }.getOrNull()
            } else {
                null
            }

            PureLiveLogger.logJournal(
                event = JournalEntry.Event.REQUEST,
                context = JournalEntry.Context(requestBody = body, requestUrl = url.toString(), requestMethod = request.method(), traceId = traceId)
            )
        }

        val response = runCatching { chain.proceed(request) }

        response.getOrNull()?.let {
            // peekBody copies at most 2048 bytes, so the caller can still read the response and
            // longer bodies are logged cut short.
            val string = it.peekBody(2048).string()
            if (shouldLog) {
                if (it.isSuccessful) {
                    PureLiveLogger.logJournal(
                        event = JournalEntry.Event.RESPONSE,
                        context = JournalEntry.Context(traceId = traceId, responseBody = if (isAuthorize) "<<confidential data deleted>>" else string)
                    )
                } else {
                    PureLiveLogger.logError(string, JournalEntry.Context.ErrorContext(traceId = traceId, statusCode = it.code()))
                    PureLiveLogger.log("server", "request $url returned error: $string")
                }
            }
        }

        val exception = response.exceptionOrNull()

        if (exception != null && shouldLog) {
            PureLiveLogger.logError(exception.message, JournalEntry.Context.ErrorContext(traceId = traceId))
            PureLiveLogger.log("server", "request $url failed with error: ${exception.message}")
        }
        // Rethrows the captured exception after logging, so the caller sees the same failure.
        return response.getOrThrow()
    }
}
