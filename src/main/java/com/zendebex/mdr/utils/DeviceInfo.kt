package com.zendebex.mdr.utils

import android.os.Build

/**
 * This DeviceInfo class contains a method [getDeviceName] that returns the device name
 */
object DeviceInfo {
    /**
     * get device name
     * this method is using native Android SDK
     *
     * @return string of device name
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // Produces e.g. "OnePlus KB2005"; Build.MODEL may already start with the manufacturer,
        // giving it twice.
        return "$manufacturer $model"
    }
}
