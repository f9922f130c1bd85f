/*
 * Top-level helpers: file hashing, pulling a bracketed value out of text, swapping Size
 * dimensions, checking connectivity, and running a suspend call that reports to a StatusListener.
 * wrapSuspension launches the call in the receiver scope and switches to the listener context
 * before calling back. It uses the shared gson to read HTTP error bodies and turn them into
 * PureLiveException.
 */
package com.calnevia.live.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Size
import com.google.gson.Gson
import com.calnevia.live.core.Cancelable
import com.calnevia.live.core.StatusListener
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.network.model.ErrorResponse
import com.calnevia.live.network.toPureLiveCancelable
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 文件的哈希值
 */
fun File.calculateHash(algorithm: String = "MD5"): String? {
    // Any failure, such as an unknown algorithm name or an unreadable file, yields null instead of
    // throwing.
    return runCatching {
        val digest = MessageDigest.getInstance(algorithm)
        val buffer = ByteArray(8192)
        FileInputStream(this).use {
            // read returns -1 at end of stream, which stops the sequence; each chunk updates the
            // digest with only the bytes actually read.
            generateSequence { it.read(buffer) }
                .takeWhile { read -> read >= 0 }
                .forEach { read ->
                    digest.update(buffer, 0, read)
                }
        }
        // Each byte becomes two uppercase hex digits, so MD5 gives 32 characters; Locale.ROOT
        // keeps the digits locale-independent.
        digest.digest().joinToString("") { "%02X".format(Locale.ROOT, it) }
    }.getOrNull()
}

/**
 * 读取 key[...] 中方括号内的值
 */
fun fetchNamedBracesValue(key: String, text: String): String? {
    // key is placed into the pattern as regex text; for key "id" and text "x id[42] y" the result
    // is "42". Only the first match counts, and \w+ accepts letters, digits and underscore only.
    return Regex("$key\\[(\\w+)\\]").find(text)?.groupValues?.getOrNull(1)
}

/**
 * Swaps width and height, so 1920x1080 becomes 1080x1920.
 */
fun Size.reversed(): Size = Size(height, width)

val gson = Gson()

/**
 * 统一处理
 */
fun <T> CoroutineScope.wrapSuspension(
    suspension: suspend () -> T,
    statusListener: StatusListener<T>?,
    listenerContext: CoroutineContext = Dispatchers.Main,
    exceptionMapper: (Throwable) -> PureLiveException = { exception -> PureLiveException(exception.message, exception) }
): Cancelable = launch {
    // The outcome is handed to the listener on listenerContext, which is the main dispatcher by
    // default.
    runCatching { suspension.invoke() }.also { result ->
        if (result.isSuccess) {
            withContext(listenerContext) {
                statusListener?.onSuccess(result.getOrThrow())
            }
        }
        result.exceptionOrNull()?.let { exception ->
            withContext(listenerContext) {
                // With no listener, the error is dropped.
                if (statusListener != null) {
                    // A PureLiveException passes through unchanged, an HttpException is rebuilt
                    // from its status code and parsed body, and anything else goes to
                    // exceptionMapper.
                    val pureLiveException = when (exception) {
                        is PureLiveException -> exception
                        is HttpException -> runCatching {
                            val errorResponse = exception.response()?.errorBody()?.string()
                                ?.let { gson.fromJson(it, ErrorResponse::class.java) }
                            PureLiveException(exception.code(), "${errorResponse?.errorMessage} (${errorResponse?.errorMessage}, ${errorResponse?.errorCode})")
                        }.getOrElse { PureLiveException(exception) }
                        else -> exceptionMapper(exception)
                    }
                    statusListener.onError(pureLiveException)
                }
            }
        }
    }
}.toPureLiveCancelable()

fun Context.isNetworkAvailable(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // On API 23+, only Wi-Fi, cellular, Ethernet or Bluetooth transports count as available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    } else {
        return manager.activeNetworkInfo?.isConnected ?: false
    }
}
