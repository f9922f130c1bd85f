// Stand-in for the capture SDK's server (the maker's analysis server, which can't be had here).
// A small working server on the JDK's own HTTP server, written from the client's calls in
// com.calnevia.live.network: authorization and refresh, A/B configs, event sessions, folders,
// media and analyses. It listens on loopback only, on the port the caller gives (0 picks one).
// An analysis is PROCESSING for its first two polls, then finished with results computed from the
// uploaded media: a medium that is empty or neither an image nor a video fails it.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LivenessServer(private val users: Map<String, String>, port: Int = 0) : AutoCloseable {

    private class Medium(val id: String, val name: String, val bytes: ByteArray, val tags: List<String>) {
        val type = when {
            bytes.isEmpty() -> null
            bytes.startsWith(0xFF, 0xD8, 0xFF) || bytes.startsWith(0x89, 'P'.code, 'N'.code, 'G'.code) -> "IMAGE_FOLDER"
            bytes.size > 8 && String(bytes, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "VIDEO_FOLDER"
            bytes.startsWith(0x1A, 0x45, 0xDF, 0xA3) -> "VIDEO_FOLDER"
            bytes.size > 12 && String(bytes, 0, 12, Charsets.ISO_8859_1).let { it.startsWith("RIFF") && it.endsWith("AVI ") } -> "VIDEO_FOLDER"
            else -> null
        }

        fun json() = mapOf(
            "media_id" to id, "original_name" to name, "media_type" to (type ?: "UNKNOWN"), "tags" to tags,
            "time_created" to created, if (type == "VIDEO_FOLDER") "video_id" to id else "image_id" to id
        )
    }

    private class Folder(val id: String, val metaData: JsonObject?) {
        val media = CopyOnWriteArrayList<Medium>()
        val analyses = CopyOnWriteArrayList<Analysis>()
    }

    private class Analysis(val id: String, val folderId: String, val type: String, val metaData: Map<*, *>?, val media: List<Medium>) {
        var polls = 0
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    private val folders = ConcurrentHashMap<String, Folder>()

    /** The A/B flags served to each connection, as the JSON object the client reads. */
    var abFlags: Map<String, Any?> = emptyMap()

    /** Every journal record that reached the events endpoint, in arrival order. */
    val events = CopyOnWriteArrayList<Map<*, *>>()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            runCatching { route(exchange) }.onFailure {
                reply(exchange, 500, mapOf("error_code" to 500, "error_message" to (it.message ?: it.toString())))
            }
            exchange.close()
        }
        http.start()
    }

    /** A token of a service user, as given to PureLiveConnection.fromServiceToken. */
    fun issueServiceToken(): String = UUID.randomUUID().toString().also { tokens[it] = "service" }

    /** Every token issued so far stops being accepted, as when a session ends on the server. */
    fun revokeTokens() = tokens.clear()

    override fun close() = http.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/').drop(1)
        val method = exchange.requestMethod
        if (path.take(1) == listOf("authorize")) return authorize(exchange, path.getOrNull(1))
        if (tokens[exchange.requestHeaders.getFirst("X-Forensic-Access-Token")] == null) {
            return reply(exchange, 401, mapOf("error_code" to 401, "error_message" to "Unauthorized"))
        }
        val folder = if (path.firstOrNull() == "folders" && path.size > 1) folders[path[1]] else null
        when {
            path == listOf("ab-testings-configs") -> reply(exchange, 200, abFlags)
            path == listOf("event_sessions") && method == "POST" -> {
                events += gson.fromJson(body(exchange).toString(Charsets.UTF_8), Map::class.java)["records"] as List<Map<*, *>>
                reply(exchange, 200, null)
            }
            path == listOf("folders") && method == "POST" -> {
                val payload = multipart(exchange)["payload"]?.second?.toString(Charsets.UTF_8)
                val created = Folder(UUID.randomUUID().toString(), payload?.let { gson.fromJson(it, JsonObject::class.java) })
                folders[created.id] = created
                reply(exchange, 200, mapOf("folder_id" to created.id))
            }
            path.firstOrNull() == "analyses" && path.size == 2 -> {
                val analysis = folders.values.flatMap { it.analyses }.firstOrNull { it.id == path[1] }
                if (analysis == null) notFound(exchange) else reply(exchange, 200, poll(analysis))
            }
            folder == null -> notFound(exchange)
            path.size == 2 && method == "DELETE" -> { folders.remove(folder.id); reply(exchange, 200, null) }
            path.size == 2 -> reply(exchange, 200, mapOf(
                "folder_id" to folder.id, "time_created" to created, "media" to folder.media.map { it.json() }
            ))
            path[2] == "media" && method == "POST" -> uploadMedia(exchange, folder)
            path[2] == "media" -> reply(exchange, 200, folder.media.map { it.json() })
            path[2] == "analyses" && method == "POST" -> {
                val request = gson.fromJson(body(exchange).toString(Charsets.UTF_8), Map::class.java)
                val added = (request["analyses"] as List<Map<*, *>>).map { a ->
                    val ids = a["source_media"] as? List<*> ?: emptyList<Any>()
                    Analysis(UUID.randomUUID().toString(), folder.id, a["type"].toString(), a["meta_data"] as? Map<*, *>,
                        folder.media.filter { it.id in ids })
                }
                folder.analyses += added
                reply(exchange, 200, added.map { poll(it, count = false) })
            }
            path[2] == "analyses" -> reply(exchange, 200, folder.analyses.map { poll(it) })
            else -> notFound(exchange)
        }
    }

    private fun authorize(exchange: HttpExchange, action: String?) {
        val request = gson.fromJson(body(exchange).toString(Charsets.UTF_8), JsonObject::class.java)
        val user = when (action) {
            "auth" -> request.getAsJsonObject("credentials")?.let { c ->
                c.get("email")?.asString?.takeIf { users[it] != null && users[it] == c.get("password")?.asString }
            }
            "refresh" -> tokens[request.get("expire_token")?.asString]?.takeIf {
                tokens[exchange.requestHeaders.getFirst("X-Forensic-Access-Token")] == it
            }
            else -> null
        } ?: return reply(exchange, 401, mapOf("error_code" to 401, "error_message" to "Invalid credentials"))
        val access = UUID.randomUUID().toString().also { tokens[it] = user }
        val refresh = UUID.randomUUID().toString().also { tokens[it] = user }
        reply(exchange, 200, mapOf(
            "session_id" to tokens.size, "user_id" to user, "access_token" to access, "expire_token" to refresh,
            "expire_date" to System.currentTimeMillis() / 1000 + 3600
        ))
    }

    private fun uploadMedia(exchange: HttpExchange, folder: Folder) {
        val parts = multipart(exchange)
        val payload = parts["payload"]?.second?.let { gson.fromJson(it.toString(Charsets.UTF_8), JsonObject::class.java) }
        val uploaded = parts.filterKeys { it != "payload" }.map { (name, part) ->
            val tags = payload?.getAsJsonObject("media:tags")?.getAsJsonArray(name)?.map { it.asString } ?: emptyList()
            Medium(UUID.randomUUID().toString(), part.first ?: name, part.second, tags)
        }
        folder.media += uploaded
        reply(exchange, 200, uploaded.map { it.json() })
    }

    /** The analysis as the client reads it; each counted poll brings it nearer to its result. */
    private fun poll(analysis: Analysis, count: Boolean = true): Map<String, Any?> {
        if (count) analysis.polls++
        val base = mapOf(
            "analyse_id" to analysis.id, "folder_id" to analysis.folderId, "type" to analysis.type,
            "meta_data" to analysis.metaData, "time_created" to created
        )
        if (analysis.polls <= 2) return base + ("state" to "PROCESSING")
        val failed = analysis.media.filter { it.type == null }
        val error = when {
            analysis.media.isEmpty() -> "no source media"
            failed.isNotEmpty() -> "not an image or a video: ${failed.joinToString { it.name }}"
            analysis.type == "BIOMETRY" && analysis.media.size < 2 -> "biometry needs two media"
            else -> null
        }
        // The share of the analysis' media that could be read, as the confidence of the outcome.
        val confidence = (analysis.media.size - failed.size).toDouble() / analysis.media.size.coerceAtLeast(1)
        return base + mapOf(
            "state" to "FINISHED",
            "resolution" to if (error == null) "SUCCESS" else "FAILED",
            "resolution_status" to if (error == null) "SUCCESS" else "FAILED",
            "error_code" to error?.let { 3 },
            "error_message" to error,
            "results_data" to mapOf("confidence_spoofing" to 1 - confidence, "min_confidence" to confidence),
            "results_media" to analysis.media.map { m ->
                mapOf(
                    "analyse_id" to analysis.id,
                    if (m.type == "VIDEO_FOLDER") "source_video_id" to m.id else "source_image_id" to m.id,
                    "results_data" to mapOf("confidence_spoofing" to if (m.type == null) 1.0 else 0.0)
                )
            }
        )
    }

    /** The parts of a multipart body by name: the file name, if any, and the content. */
    private fun multipart(exchange: HttpExchange): Map<String, Pair<String?, ByteArray>> {
        val boundary = ("--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")).toByteArray()
        val bytes = body(exchange)
        val parts = mutableMapOf<String, Pair<String?, ByteArray>>()
        var start = bytes.indexOf(boundary, 0)
        while (start >= 0) {
            val headersStart = start + boundary.size + 2
            val next = bytes.indexOf(boundary, headersStart)
            if (next < 0) break
            val headersEnd = bytes.indexOf("\r\n\r\n".toByteArray(), headersStart)
            val headers = String(bytes, headersStart, headersEnd - headersStart, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = fileName to bytes.copyOfRange(headersEnd + 4, next - 2)
            start = next
        }
        return parts
    }

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes()

    private fun notFound(exchange: HttpExchange) =
        reply(exchange, 404, mapOf("error_code" to 404, "error_message" to "Not found: ${exchange.requestURI.path}"))

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val created get() = System.currentTimeMillis() / 1000.0

        fun ByteArray.startsWith(vararg prefix: Int) = size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }

        fun ByteArray.indexOf(pattern: ByteArray, from: Int): Int {
            for (i in from..size - pattern.size) {
                if (pattern.indices.all { this[i + it] == pattern[it] }) return i
            }
            return -1
        }
    }
}
