/*
 * Holds the application context and a shared podium analyzer for the rest of the SDK. init must
 * run before context is read, since the getter throws until a context is stored. Each init call
 * also clears stored files, loads the native library and preloads on-device analysis.
 */
package com.calnevia.live.core

import android.content.Context
import com.calnevia.live.analysis.ondevice.OnDeviceAnalyzer
import com.calnevia.live.analysis.ondevice.analyzers.PodiumAnalyzer
import com.calnevia.live.system.FileHelper
import java.util.concurrent.Executors

internal object CoreInternal {

    internal var applicationContext : Context? = null

    val context : Context
        get() {
            // Copied to a local so the smart cast to non-null holds, because the property is a
            // mutable var.
            val applicationContext = applicationContext
            if (applicationContext != null)
                return applicationContext
            throw RuntimeException("SDK is not initialized. Call the PureLiveLivenessSDK.init method first")
        }

    fun init(context: Context) {
        if (applicationContext == null) {
            applicationContext = context.applicationContext
            Executors.newSingleThreadExecutor().execute {
                FileHelper.clearFiles(context)
            }
        } else {
            // A repeated call still clears files, here on the calling thread.
            FileHelper.clearFiles(context)
        }

        NativeLibWrapper.init()
        OnDeviceAnalyzer.preload()
    }

    /**
     * Created on first access and then shared; Kotlin's lazy synchronizes that first creation by
     * default.
     */
    val podiumAnalyzer by lazy { PodiumAnalyzer() }
}
