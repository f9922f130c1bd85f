package com.calnevia.live

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.security.model.LicensePayload
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The device and licence set-up that the tests share. */
object TestDevice {

    /** Adds a camera facing the given way, with a 640x480 stream, to Robolectric's camera service. */
    fun addCamera(facing: Int) {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    .addOutputSize(ImageFormat.PRIVATE, Size(640, 480))
                    .build()
            )
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("1", camera)
    }

    /**
     * Behind the capture SDK's licence check: inits the SDK, which refuses every licence here, then
     * sets the payload that LicenseManager.init keeps once a licence is accepted.
     */
    fun behindTheLicenceCheck() {
        val app = RuntimeEnvironment.getApplication()
        PureLiveLivenessSDK.init(app, emptyList())
        val payload = LicensePayload(null, LicensePayload.Features(false, true, true, true), listOf(app.packageName), null)
        PureLiveLivenessSDK.licenseManager.javaClass.getDeclaredField("licensePayload").apply { isAccessible = true }
            .set(PureLiveLivenessSDK.licenseManager, payload)
    }

    /** Runs the main looper until the condition holds; fails when it doesn't in time. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("condition not met in time", condition())
    }
}
