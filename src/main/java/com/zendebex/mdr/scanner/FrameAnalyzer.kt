/*
 * Passes every camera frame straight to the supplied callback and asks CameraX for a target
 * resolution taken from ResolutionConfig.
 */
package com.zendebex.mdr.scanner

import android.annotation.SuppressLint
import android.util.Size

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

internal class FrameAnalyzer(private val callback: (ImageProxy) -> Unit) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        // The callback must close the ImageProxy, or CameraX stops delivering frames.
        callback(image)
    }

    @SuppressLint("RestrictedApi")
    override fun getDefaultTargetResolution(): Size {
        // Index 0 becomes the width and index 1 the height.
        val resolution = ResolutionConfig.resolution
        return Size(resolution[0], resolution[1])
    }
}
