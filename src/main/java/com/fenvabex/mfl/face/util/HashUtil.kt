package com.fenvabex.mfl.face.util

import java.security.MessageDigest

/**
 * Each call gets its own digest, so threads share no state. The result is always 32 bytes.
 */
object HashUtil {
    /** SHA-256 of the bytes. */
    @JvmStatic
    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
