package com.calnevia.live.screens

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calnevia.live.R
import com.calnevia.live.TestDevice
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.logging.PureLiveLogging
import com.calnevia.live.screens.presentation.LivenessPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tensorflow.lite.support.image.TensorImage

/**
 * The liveness and log screens on Robolectric's camera2 shadows. Every licence is refused here, so
 * each test starts behind that check, from the payload that a passed check leaves.
 */
@RunWith(RobolectricTestRunner::class)
class LivenessScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CoreInternal.applicationContext = null
        TestDevice.behindTheLicenceCheck()
        // A short alignment timeout, so that the no-face test ends quickly.
        PureLiveLivenessSDK.config.faceAlignmentTimeout = 300
    }

    private fun camera(facing: Int) = TestDevice.addCamera(facing)

    private fun waitFor(condition: () -> Boolean) = TestDevice.waitFor(condition = condition)

    private fun startActivity(vararg actions: PureLiveAction) =
        Robolectric.buildActivity(LivenessActivity::class.java, PureLiveLivenessSDK.createStartIntent(actions.toList())).setup()

    /** The display gives the preview its surface, as drawing the window would. */
    private fun showPreview(activity: Activity) {
        val preview = activity.findViewById<TextureView>(R.id.preview)
        // Robolectric draws no window, so the surface is handed over here.
        preview!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
    }

    @Test
    fun activityOpensTheCameraShowsTheHintAndEndsWhenNoFaceIsAligned() {
        camera(CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = startActivity(PureLiveAction.Smile).get()
        showPreview(activity)
        val presenter = activity.presenter as LivenessPresenter
        // The inspector appears only once the camera has opened on a background thread.
        waitFor { presenter.livenessInspector != null }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preview)!!.visibility)
        assertEquals(app.getString(PureLiveAction.Smile.hint.messageResId), activity.findViewById<TextView>(R.id.centerHint)!!.text.toString())
        // Frames without a face: the podium model is not here, so each frame's analysis fails.
        val frame = TensorImage.fromBitmap(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888))
        // Frames are submitted again on every check until the timeout finishes the activity.
        waitFor {
            presenter.livenessInspector?.submitImage(frame)
            activity.isFinishing
        }
        assertEquals(PureLiveLivenessResultCode.FACE_ALIGNMENT_TIMEOUT, shadowOf(activity).resultCode)
        assertEquals("The face was not aligned in time", PureLiveLivenessSDK.getErrorFromIntent(shadowOf(activity).resultIntent))
    }

    @Test
    fun activityEndsOnBackDeniedPermissionAndMissingFrontCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // No camera has been added yet; back is pressed before the preview is shown.
        val back = startActivity(PureLiveAction.Smile).get()
        @Suppress("DEPRECATION") back.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(13, shadowOf(back).resultCode)

        // With only a back camera, the activity fails once the preview is available.
        camera(CameraCharacteristics.LENS_FACING_BACK)
        val noFront = startActivity(PureLiveAction.Smile).get()
        showPreview(noFront)
        waitFor { noFront.isFinishing }
        assertEquals(PureLiveLivenessResultCode.DEVICE_HAS_NO_FRONT_CAMERA, shadowOf(noFront).resultCode)

        // Denied after an earlier grant, so the activity asks again, and the denial finishes it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = startActivity(PureLiveAction.Smile).get()
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
    }

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompat reads the theme in super.onCreate, so it is set before.
            setTheme(R.style.Sdk_Theme)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun fragmentEndsWithTheResultItsListenerGets() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var result: Bundle? = null
        // The fragment's result arrives under REQUEST_CODE.
        host.supportFragmentManager.setFragmentResultListener(PureLiveLivenessSDK.Extra.REQUEST_CODE, host) { _, bundle -> result = bundle }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, LivenessFragment.create(listOf(PureLiveAction.EyeBlink))).commitNow()
        val fragment = host.supportFragmentManager.fragments.single() as LivenessFragment
        // No camera was added, so the fragment ends with DEVICE_HAS_NO_FRONT_CAMERA and removes
        // itself.
        showPreview(fragment.requireActivity().also { assertNotNull(fragment.view) })
        waitFor { result != null }
        assertEquals(PureLiveLivenessResultCode.DEVICE_HAS_NO_FRONT_CAMERA, result!!.getInt(PureLiveLivenessSDK.Extra.EXTRA_RESULT_CODE))
        assertTrue(host.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun logScreenOpensFromTheLivenessScreenCopiesAndClears() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PureLiveLivenessSDK.config.allowDebugVisualization = true
        PureLiveLivenessSDK.config.logging = PureLiveLogging(allowFileLogging = true)
        // The logger keeps its file open across tests, each of which has its own data directory.
        PureLiveLogger.clearLog()
        PureLiveLogger.log("test", "a line to read")
        // The line is written asynchronously, so the test waits until the file holds it.
        waitFor { PureLiveLogger.readLog().contains("a line to read") }
        val liveness = startActivity(PureLiveAction.Smile).get()
        liveness.findViewById<View>(R.id.viewLog)!!.performClick()
        val opened: Intent = shadowOf(liveness).nextStartedActivity
        // Robolectric doesn't start the activity, so the recorded intent is used to build it.
        val log = Robolectric.buildActivity(LogActivity::class.java, opened).setup().get()
        assertTrue(log.findViewById<TextView>(R.id.logText)!!.text.contains("a line to read"))

        log.findViewById<View>(R.id.copyButton)!!.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("a line to read"))
        log.findViewById<View>(R.id.clearButton)!!.performClick()
        assertEquals("", log.findViewById<TextView>(R.id.logText)!!.text.toString())
        // Clearing empties the log file as well as the view.
        assertTrue(PureLiveLogger.readLog().isNullOrEmpty())
        // Turned off again for the tests that follow.
        PureLiveLivenessSDK.config.allowDebugVisualization = false
    }
}
