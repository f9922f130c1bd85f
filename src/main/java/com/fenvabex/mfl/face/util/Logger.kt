package com.fenvabex.mfl.face.util

import android.util.Log
import com.fenvabex.mfl.face.SDK

/**
 * The face SDK's log: debug lines are written only while SDK.enableDebug is on.
 */
object Logger {
    private const val TAG = "MFL-SDK"

    @JvmStatic
    fun debug(message: String) {
        if (SDK.getInstance().enableDebug) Log.d(TAG, message)
    }

    @JvmStatic
    fun info(message: Any?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun log(message: String) = debug(message)
}
