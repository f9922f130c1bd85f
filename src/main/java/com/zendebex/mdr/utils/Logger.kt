package com.zendebex.mdr.utils

import android.os.Build
import android.util.Log
import com.zendebex.mdr.DocumentReaderSDK

/**
 * Logger
 *
 * This class is for the logging all debug message
 */
object Logger {
    /**
     * The logger itself, as callers name it.
     */
    val instance: Logger
        get() = this

    /**
     * whether debug and exception logging is enabled (default is `true`)
     */
    private var isEnabled = true

    /**
     * label prepended to every log message
     */
    private var logTag = ""

    /**
     * This method will build the current device information
     *
     * e.g. "[Device:OnePlus KB2005,OS:29,SDK:6.3.0]
     *
     * @return return the string of device information
     */
    private fun deviceInfo(): String {
        val deviceName = DeviceInfo.getDeviceName()
        val version = Build.VERSION.SDK_INT
        return "[Device:$deviceName,OS:$version,SDK:${DocumentReaderSDK.SDK_VERSION}]"
    }

    /**
     * identify class and library name that make the app easier to debug
     */
    private fun getLogTag(): String {
        // Index 2 skips this method and the public logging call, naming the caller of debug/error.
        val className = Exception().stackTrace[2].className
        return "[ $className: MDR-LOG] "
    }


    /**
     * format the string message
     */
    private fun formatMessage(message: String): String {
        // Like the tag, this assumes exactly two frames between the caller and here; calling
        // through another wrapper shifts it.
        val methodName = Exception().stackTrace[2].methodName
        return "<$logTag>[$methodName] $message"
    }


    /**
     * @param message the desired message you want to print
     * This method will print only the message that you pass through
     */
    fun debug(message: String) {
        if (isEnabled) {
            Log.d(getLogTag(), formatMessage(message))
        }
    }

    /**
     * @param message the desired message you want to print
     * This method will print the message as information
     */
    fun info(message: String) {
        if (isEnabled) {
            Log.i(getLogTag(), formatMessage(message))
        }
    }

    /**
     * @param message the desired message you want to print
     * @param exception the [Exception] you want to print
     * This method will print the message together with the exception details.
     */
    fun logError(message: String, exception: Exception) {
        if (isEnabled) {
            Log.e(getLogTag(), formatMessage(message), exception)
        }
    }

    /**
     * @param value `true` to enable debug and exception logging, `false` to disable it
     */
    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    /**
     * @param message string of desired message
     * This method will print an error message, even when logging is disabled
     */
    fun error(message: String) {
        // This ignores isEnabled, so errors are always printed.
        Log.e(getLogTag(), formatMessage(message))
    }

    /**
     * This method will print the device information and version
     */
    fun logDeviceInfo() {
        debug(deviceInfo())
    }

    /**
     * @param tag the label to prepend to every log message
     */
    fun setTag(tag: String) {
        logTag = tag
    }
}
