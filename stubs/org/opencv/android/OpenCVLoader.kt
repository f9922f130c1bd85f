/*
 * Stand-in for OpenCV's Android loader: OpenCV here is org.openpnp:opencv, whose natives for
 * x86_64 and ARMv8 Linux this loads. Only the member the document SDK calls.
 */
package org.opencv.android

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
}
