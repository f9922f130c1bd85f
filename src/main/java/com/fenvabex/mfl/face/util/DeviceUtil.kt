package com.fenvabex.mfl.face.util

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.fenvabex.mfl.face.SDK

object DeviceUtil {
    /** Whether the camera service of the SDK's activity lists a front-facing camera. */
    @JvmStatic
    fun hasFrontCamera(): Boolean {
        // A missing context or a missing camera service gives false.
        val manager = SDK.getInstance().context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
        // Any camera id reporting a front lens is enough.
        return manager.cameraIdList.any {
            manager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_FRONT
        }
    }
}
