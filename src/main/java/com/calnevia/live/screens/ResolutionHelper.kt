/*
 * Picks camera sizes in a 4:3 ratio. It chooses a recording size no wider than 960, a preview size
 * no wider than 1280 whose area is closest to the screen's, and whether the sensor's width and
 * height must swap for the display rotation. Both size pickers keep only supported sizes that are
 * exactly 4:3 and fit inside their cap, and fall back to 640x480 when none qualify. The video
 * picker logs the device and camera sizes, and uses a given resolution when the camera lists it.
 */
package com.calnevia.live.screens

import android.util.Size
import android.view.Surface
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.system.DeviceInfo
import kotlin.math.abs

object ResolutionHelper {

	/** Camera video size for recording  */
	private const val DEFAULT_VIDEO_SIZE_WIDTH = 960
	private const val BACKUP_VIDEO_SIZE_WIDTH = 640

	/** Camera preview size  */
	private const val DEFAULT_PREVIEW_SIZE_WIDTH = 1280

	internal val targetRatio = Size(4, 3)

	private fun Size.applyRatioToWidth(width: Int): Size {
		// Height is scaled with integer division. For 4:3 at width 960 it is 3*960/4 = 720, and at
		// width 640 it is 480.
		return Size(width, height * width / this.width)
	}

	/** Resolution of output video  */
	internal fun getOptimalVideoSize(supportedCameraSizes: Array<Size>?, resolution: Size?): Size? {
		PureLiveLogger.log(
			PureLiveLivenessSDK.LOG_TAG,
			"Device ${DeviceInfo.manufacturer} ${DeviceInfo.model} ${DeviceInfo.buildNumber}"
		)
		PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Camera resolutions: ")
		supportedCameraSizes?.forEach { PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "  $it") }

		// A requested resolution is used only when it is non-null and matches a supported size
		// exactly. Otherwise the default search runs.
		return if (resolution != null && supportedCameraSizes?.contains(resolution) == true) {
			PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Video record resolution by ab configuration $resolution")
			resolution
		} else {
			PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Video record resolution by default algorithm")
			val requiredVideoSize = targetRatio.applyRatioToWidth(DEFAULT_VIDEO_SIZE_WIDTH)
			supportedCameraSizes?.asSequence()
				?.filter {
					// Cross-multiplying tests for exactly 4:3 without floating point. For example,
					// 960x720 passes because 960*3 == 720*4.
					it.width * targetRatio.height == it.height * targetRatio.width
							&& it.width <= requiredVideoSize.width && it.height <= requiredVideoSize.height
				}
				?.maxByOrNull { it.width }
				?: targetRatio.applyRatioToWidth(BACKUP_VIDEO_SIZE_WIDTH)
		}
	}

	/** Resolution of camera preview image  */
	internal fun getOptimalPreviewSize(
		supportedCameraSizes: Array<Size>?,
		screenWidth: Int,
		screenHeight: Int
	): Size {
		// On a 1080x2340 screen the target area is 2,527,200. That is above the cap of 1280x960
		// (1,228,800), so the largest qualifying size is the closest one.
		val maxArea = screenWidth * screenHeight
		val requiredPreviewSize = targetRatio.applyRatioToWidth(DEFAULT_PREVIEW_SIZE_WIDTH)
		return supportedCameraSizes?.asSequence()
			?.filter {
				it.width * targetRatio.height == it.height * targetRatio.width
						&& it.width <= requiredPreviewSize.width && it.height <= requiredPreviewSize.height
			}
			?.minByOrNull { abs(maxArea - it.width * it.height) }
			?: targetRatio.applyRatioToWidth(BACKUP_VIDEO_SIZE_WIDTH)
	}

	/** Whether to swap camera sensor width and height  */
	internal fun needSwapDimensions(sensorOrientation: Int, displayRotation: Int): Boolean {
		// The dimensions swap when sensor and display are a quarter turn apart. For example,
		// rotation 0 with a sensor at 90 returns true, and any other sensor angle returns false.
		return ((displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180)
				&& (sensorOrientation == 90 || sensorOrientation == 270)) ||
				((displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270)
						&& (sensorOrientation == 0 || sensorOrientation == 180))
	}
}
