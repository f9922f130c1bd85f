package com.fenvabex.mfl.face

import android.Manifest
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import android.util.Base64
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import com.calnevia.live.TestDevice
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.screens.LivenessFragment
import com.calnevia.live.screens.presentation.LivenessPresenter
import com.fenvabex.mfl.face.bestface.FaceCrop
import com.fenvabex.mfl.face.exception.InvalidArgumentException
import com.fenvabex.mfl.face.liveness.LivenessCheck
import com.fenvabex.mfl.face.liveness.LivenessCheckProcess
import com.fenvabex.mfl.face.model.EFRSDKConfigurationData
import com.fenvabex.mfl.face.model.EFRSDKResponseData
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.util.HashUtil
import java.security.KeyPairGenerator
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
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
 * The face SDK's jobs. No configuration or licence passes its checks here; tests of what lies
 * behind them set only what the passed checks would have left, and say so.
 */
@RunWith(RobolectricTestRunner::class)
class FaceSDKTest {

    /**
     * The theme is set before super.onCreate so the views are built with it. The MFLView gets
     * android.R.id.custom so a test can find it with findViewById and hand it to the SDK.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(com.calnevia.live.R.style.Sdk_Theme)
            super.onCreate(savedInstanceState)
            setContentView(MFLView(this).apply { id = android.R.id.custom })
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * getInstance gives the one process-wide SDK, so its state carries from test to test unless a
     * test resets it.
     */
    private val sdk = SDK.getInstance()
    private lateinit var host: Host
    private val completed = mutableListOf<Result>()
    private val feedback = mutableListOf<Feedback>()
    private val completion = object : SDK.CompletionHandler {
        override fun onCompleted(result: Result) { completed += result }
    }

    @Before
    fun setUp() {
        // Cleared before the activity is built, so no context from an earlier test stays in it.
        CoreInternal.applicationContext = null
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        // A device has an id; Robolectric's has none until one is set.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The SDK is one per process: each test starts it uninitialized.
        field(sdk, "isInitialized", false)
    }

    private fun frontCamera() = TestDevice.addCamera(CameraCharacteristics.LENS_FACING_FRONT)

    /**
     * Gives the message handed to the initialization handler once it has arrived.
     */
    private fun initialize(configuration: String): FeedbackMessage? {
        var answer: FeedbackMessage? = null
        val data = EFRSDKConfigurationData().apply { this.configuration = EFRSDKResponseData(configuration, 200) }
        sdk.initialize(host, data, object : SDK.InitializationHandler {
            override fun onInitialisationCompleted(message: FeedbackMessage) { answer = message }
        })
        waitFor { answer != null }
        return answer
    }

    private fun waitFor(condition: () -> Boolean) = TestDevice.waitFor(condition = condition)

    /**
     * getDeclaredField sees only fields declared by the owner's own class, not those it inherits.
     */
    private fun <T> field(owner: Any, name: String, value: T) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /** Behind the configuration and licence checks: what both leave once they pass. */
    private fun behindTheChecks(serverPublicKey: String = "") {
        // statusMessage holds the key that reply signatures are checked against. Only the
        // server-reply test passes one.
        TestDevice.behindTheLicenceCheck()
        sdk.executionCommand.statusMessage = serverPublicKey
        sdk.context = host
        field(sdk, "sdkVersion", Version("4.1.16", "Fri Jan 01 00:00:00 UTC 2100"))
        field(sdk, "isInitialized", true)
    }

    @Test
    fun initializeRefusesBadConfigurationNoFrontCameraAndTheBundledLicence() {
        // The camera check comes before the configuration check, so with no front camera even a
        // configuration-shaped string gets INCOMPATIBLE_HARDWARE.
        assertEquals(FeedbackMessage.INCOMPATIBLE_HARDWARE, initialize("a.b.c"))
        frontCamera()
        assertEquals(FeedbackMessage.INVALID_CONFIGURATION, initialize("not a configuration"))
        // Three dot-separated Base64 parts are still refused.
        assertEquals(FeedbackMessage.INVALID_CONFIGURATION, initialize("YWJj.c2ln.a2V5"))

        // Behind the configuration check: the licence step, with no licence saved from it, falls
        // back to the bundled one, which the capture SDK refuses.
        var answer: FeedbackMessage? = null
        // The private step is invoked by reflection, with whatever licence verifyLicense returns.
        SDK::class.java.getDeclaredMethod("initialPureLiveSDK", android.app.Activity::class.java, String::class.java, SDK.InitializationHandler::class.java)
            .apply { isAccessible = true }
            .invoke(sdk, host, sdk.executionCommand.verifyLicense(host), object : SDK.InitializationHandler {
                override fun onInitialisationCompleted(message: FeedbackMessage) { answer = message }
            })
        waitFor { answer != null }
        assertEquals(FeedbackMessage.INVALID_LICENSE, answer)
        // A refused licence leaves the SDK uninitialized.
        assertTrue(!sdk.isSDKInitialized)
    }

    @Test
    fun livenessChecksAreListedSetAndPrepared() {
        val liveness = sdk.liveness
        assertEquals(7, liveness.availableLivenessChecks.size)
        assertThrows(InvalidArgumentException::class.java) { liveness.setLivenessChecks(arrayOf()) }
        // With randomization off and no checks set, preparation picks CLOSE_EYES_AND_OPEN on its
        // own.
        liveness.randomizeLivenessChecks = false
        liveness.prepareLivenessCheckInternally()
        assertEquals(LivenessCheck.CLOSE_EYES_AND_OPEN, liveness.processingLivenessChecks.single().code)

        // Not randomized, the first of the set checks is the one prepared.
        liveness.setLivenessChecks(arrayOf(LivenessCheckProcess(LivenessCheck.SMILE, 30, 1), LivenessCheckProcess(LivenessCheck.TURN_HEAD_TO_LEFT, 30, 1)))
        liveness.prepareLivenessCheckInternally()
        assertEquals(LivenessCheck.SMILE, liveness.processingLivenessChecks.single().code)
        liveness.randomizeLivenessChecks = true
        // Randomized, each preparation picks one check, always from the set ones.
        repeat(20) {
            liveness.prepareLivenessCheckInternally()
            assertTrue(liveness.processingLivenessChecks.single().code in listOf(LivenessCheck.SMILE, LivenessCheck.TURN_HEAD_TO_LEFT))
        }
        // A rejected null still leaves preparation never choosing BEST_SHOT.
        assertThrows(InvalidArgumentException::class.java) { liveness.setLivenessChecks(null) }
        repeat(20) {
            liveness.prepareLivenessCheckInternally()
            assertTrue(liveness.processingLivenessChecks.single().code != LivenessCheck.BEST_SHOT)
        }
        // Restored because the SDK outlives this test.
        liveness.randomizeLivenessChecks = false
    }

    @Test
    fun captureRunsTheCaptureScreenAndEndsInFailureWithoutAFace() {
        // Starting before initialization throws instead of answering through the handler.
        assertThrows(IllegalStateException::class.java) { sdk.startProcess(completion, null) }

        frontCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        behindTheChecks()
        // A short alignment timeout makes a blank capture end quickly. It is cleared at the end
        // because the config is shared.
        PureLiveLivenessSDK.config.faceAlignmentTimeout = 300
        sdk.liveness.setLivenessChecks(arrayOf(LivenessCheckProcess(LivenessCheck.SMILE, 30, 1)))
        sdk.setMflView(host.findViewById(android.R.id.custom))
        sdk.startProcess(completion, object : SDK.FeedbackHandler {
            override fun onFeedback(feedback: Feedback) { this@FaceSDKTest.feedback += feedback }
        })
        // The capture screen is a child fragment of the SDK's fragment and appears only after
        // startProcess returns.
        waitFor { host.supportFragmentManager.fragments.singleOrNull()?.childFragmentManager?.fragments?.isNotEmpty() == true }
        val capture = host.supportFragmentManager.fragments.single().childFragmentManager.fragments.single() as LivenessFragment
        // Robolectric never makes the preview surface available, so the test calls the listener
        // itself.
        capture.requireView().findViewById<TextureView>(com.calnevia.live.R.id.preview)!!
            .surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
        val presenter = capture.presenter as LivenessPresenter
        val frame = TensorImage.fromBitmap(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888))
        // The frame is submitted again on every poll, because the inspector may still be null when
        // the first polls run.
        waitFor {
            presenter.livenessInspector?.submitImage(frame)
            completed.isNotEmpty()
        }

        val result = completed.single()
        assertEquals(ProcessStatus.FAILED, result.bestFaceResult.status)
        assertEquals(FeedbackMessage.ACTION_NOT_DETECTED, result.lastWarningMessage.single())
        assertEquals(ProcessStatus.TIMEOUT, result.livenessResult.livenessCheckResult.single().status)
        // The one check is reported in progress, then timed out. A frame with no face gives no
        // other state.
        assertEquals(listOf(ProcessStatus.INPROGRESS, ProcessStatus.TIMEOUT), feedback.map { it.livenessCheckState.status })
        PureLiveLivenessSDK.config.faceAlignmentTimeout = null
    }

    @Test
    fun stopProcessEndsWithStopped() {
        sdk.completionHandler = completion
        sdk.stopProcess()
        assertEquals(ProcessStatus.STOPPED, completed.single().bestFaceResult.status)
        assertEquals(FeedbackMessage.ACTION_STOPPED, completed.single().lastWarningMessage.single())
    }

    // The test plays the server: its own key pair signs the reply that the app hands on.
    private val server = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * The reply is four Base64 parts joined by dots: the AES-CBC ciphertext of the json, the
     * 16-byte IV, the 32-byte AES key in clear, and a SHA256withRSA signature over the plain json,
     * not the ciphertext.
     */
    private fun reply(json: String, signWith: java.security.PrivateKey = server.private): String {
        val key = ByteArray(32) { it.toByte() }
        val iv = ByteArray(16) { (it * 3).toByte() }
        val data = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(json.toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signWith); update(json.toByteArray()) }.sign()
        return listOf(data, iv, key, signature).joinToString(".") { b64(it) }
    }

    /**
     * hashData.image must equal the session token and "passed" must be true for the face to pass.
     */
    private fun responseJson(imageHash: String, passed: Boolean = true) =
        """{"requestId":"r-1","hashData":{"image":"$imageHash"},"result":{"images":[{"fileName":"face.jpg","passed":$passed,"sourceSet":"s"}]}}"""

    private fun execute(reply: String): Result {
        completed.clear()
        sdk.completionHandler = completion
        sdk.executionFeedback.execute(EFRSDKResponseData(reply, 200))
        return completed.single()
    }

    @Test
    fun serverReplyIsCheckedAndThePortraitBuilt() {
        // The public key is sent as its X.509 encoding in Base64.
        behindTheChecks(b64(server.public.encoded))
        sdk.liveness.setLivenessChecks(arrayOf(LivenessCheckProcess(LivenessCheck.SMILE, 30, 1)))
        sdk.liveness.prepareLivenessCheckInternally()
        val face = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF8899AA.toInt()) }
        sdk.faceCropList = arrayListOf(FaceCrop(face, arrayOf(FeedbackMessage.OK), PointF(70f, 100f), PointF(130f, 100f), 30f))
        // This matches the image hash in responseJson, so the reply's hash check passes.
        sdk.executionCommand.sessionToken = "token-hash"

        val passed = execute(reply(responseJson("token-hash")))
        assertEquals(ProcessStatus.PASSED, passed.bestFaceResult.status)
        val portrait = passed.bestFaceResult.portraits.single()
        // The portrait is encrypted for the server: the server's key opens it.
        val (data, encryptedKey, iv) = portrait.image.split(".")
        val aesKey = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, server.private) }
            .doFinal(Base64.decode(encryptedKey, Base64.DEFAULT))
        // The AES plaintext is itself Base64 text of the image bytes, so it is decoded a second
        // time.
        val image = Base64.decode(String(Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))) }
            .doFinal(Base64.decode(data, Base64.DEFAULT))), Base64.DEFAULT)
        assertEquals(b64(HashUtil.hash(image)), portrait.imageHash)
        // ISO-8859-1 maps each byte to one character, so the binary image can be searched as text
        // without decoding errors.
        val text = String(image, Charsets.ISO_8859_1)
        // The image carries an XMP packet holding the reply's requestId and the prepared checks.
        assertTrue(text.contains("http://ns.adobe.com/xap/1.0/") && text.contains("\"RequestID\" :\"r-1\"") && text.contains("\"Checks\" :[\"SMILE\"]"))
        assertTrue(text.endsWith("</PhotoManager></x:xmpmeta>"))
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(Base64.decode(portrait.thumbnail, Base64.DEFAULT), 0, 1_000_000.coerceAtMost(Base64.decode(portrait.thumbnail, Base64.DEFAULT).size)))

        // A reply signed by any key but the server's fails the signature check.
        val forged = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        assertEquals(FeedbackMessage.SERVER_FAILURE, execute(reply(responseJson("token-hash"), forged)).lastWarningMessage.single())
        assertEquals(FeedbackMessage.SERVER_FAILURE, execute("only.three.parts").lastWarningMessage.single())
        // A hash that does not match the session token counts as spoofing, and no portrait is
        // kept.
        val wrongHash = execute(reply(responseJson("other-hash")))
        assertEquals(FeedbackMessage.SPOOFING_DETECTED to ProcessStatus.FAILED, wrongHash.lastWarningMessage.single() to wrongHash.bestFaceResult.status)
        assertTrue(wrongHash.bestFaceResult.portraits.isEmpty())
        assertEquals(FeedbackMessage.SPOOFING_DETECTED, execute(reply(responseJson("token-hash", passed = false))).lastWarningMessage.single())
    }

    @Test
    fun feedbackWaitTimesOutAndIsBounded() {
        val feedbackTimeout = sdk.executionFeedback.javaClass.getDeclaredField("feedbackTimeout").apply { isAccessible = true }
        // The wait is bounded to 30..255: 5 is raised to 30 and 1000 is lowered to 255.
        sdk.executionFeedback.setFeedbackWaitTime(5)
        assertEquals(30, feedbackTimeout.get(sdk.executionFeedback))
        sdk.executionFeedback.setFeedbackWaitTime(1000)
        assertEquals(255, feedbackTimeout.get(sdk.executionFeedback))

        sdk.liveness.setLivenessChecks(arrayOf(LivenessCheckProcess(LivenessCheck.SMILE, 30, 1)))
        sdk.liveness.prepareLivenessCheckInternally()
        sdk.completionHandler = completion
        field(sdk, "feedbackHandler", object : SDK.FeedbackHandler {
            override fun onFeedback(feedback: Feedback) { this@FaceSDKTest.feedback += feedback }
        })
        // One second instead of the bounded thirty, so the test need not wait that long.
        feedbackTimeout.set(sdk.executionFeedback, 1)
        // With no reply before the wait ends, the capture ends with SERVER_TIMEOUT and the check
        // in progress is reported as timed out.
        sdk.executionFeedback.startFeedbackWaitTimer()
        waitFor { completed.isNotEmpty() }
        assertEquals(FeedbackMessage.SERVER_TIMEOUT, completed.single().lastWarningMessage.single())
        assertEquals(ProcessStatus.TIMEOUT, feedback.single().livenessCheckState.status)

        // With no check in progress the timeout still ends the capture.
        completed.clear()
        feedback.clear()
        // An empty list means no check is in progress, so the feedback carries no code.
        field(sdk.liveness, "processingLivenessChecks", arrayOf<LivenessCheckProcess>())
        sdk.completionHandler = completion
        sdk.executionFeedback.startFeedbackWaitTimer()
        waitFor { completed.isNotEmpty() }
        assertEquals(null to ProcessStatus.TIMEOUT, feedback.single().livenessCheckState.let { it.code to it.status })
    }
}
