/*
 * Hosts one liveness session and returns its outcome to the caller through setResult. Actions
 * arrive as ordinal integers in the start intent and are decoded lazily. attachBaseContext
 * prepares a localized context before onCreate runs. onCreate creates the presenter and inflates
 * the layout before asking for camera permission, so the permission callback can start the
 * presenter and the preview. Stopping the activity ends the session, and onDestroy releases the
 * presenter and binding.
 */
package com.calnevia.live.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewPropertyAnimator
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.Icon
import com.calnevia.live.customization.UICustomization
import com.calnevia.live.databinding.ActivityActionBinding
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.screens.presentation.LivenessMVPContract
import com.calnevia.live.screens.presentation.LivenessPresenter
import com.calnevia.live.utils.applyLocale

internal class LivenessActivity : AppCompatActivity(), LivenessAndroidView {

    override var binding: ActivityActionBinding? = null
    override var presenter: LivenessMVPContract.Presenter? = null
    override var currentIcon: Icon? = null
    override var lowLightWasDetected = false
    override var localeContext: Context? = null
    override var scanAnimator: ViewPropertyAnimator? = null

    /**
     * Both values are read once, when the activity instance is constructed, from the SDK's shared
     * config.
     */
    override val customization: UICustomization = PureLiveLivenessSDK.config.customization
    override val allowDebugVisualization: Boolean = PureLiveLivenessSDK.config.allowDebugVisualization
    override fun getContext(): Context = this
    override fun getActivity(): Activity = this
    /**
     * Each integer indexes PureLiveAction.values(), so [0, 2] decodes to the first and third
     * constants. A missing extra yields an empty list, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException on first access.
     */
    override val actions: List<PureLiveAction> by lazy {
        intent.getIntArrayExtra(PureLiveLivenessSDK.Extra.EXTRA_ACTIONS)?.map { PureLiveAction.values()[it] } ?: emptyList()
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Presenter and binding were both assigned in onCreate before the permission request
            // was launched.
            presenter?.startLiveness(this, actions, lifecycleScope)
            binding?.let { initPreview(it) }
        } else {
            // No setResult call is made here, so the caller receives the default RESULT_CANCELED
            // with no data.
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Only localeContext gets the configured locale. The activity's own base context keeps the
        // incoming configuration.
        localeContext = newBase.applyLocale(PureLiveLivenessSDK.config.locale)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LivenessPresenter.create(this)
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Liveness activity onCreate")

        window.addFlags(FLAG_KEEP_SCREEN_ON)

        val binding = ActivityActionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (customization.hideStatusBar) hideStatusBar(binding)

        initView(binding)
        this.binding = binding

        // A recreated activity with saved state does not request permission again.
        if (savedInstanceState == null) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onStop() {
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Liveness activity onStop")
        // The presenter stops before super.onStop. The following finish means that leaving the
        // screen ends the session rather than pausing it.
        presenter?.stopLiveness()
        super.onStop()
        finish()
    }

    public override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
        // Nulling these drops the activity's references to the presenter and the inflated views
        // after teardown.
        presenter = null
        binding = null
    }

    override fun onBackPressed() {
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "back or close pressed")
        // Back press ends the session with USER_CLOSED_LIVENESS instead of the default back handling.
        shutDown(PureLiveLivenessResultCode.USER_CLOSED_LIVENESS)
    }

    override fun finish(resultCode: Int, errorMessage: String?, mediaList: Array<PureLiveAbstractMedia>?) {
        // Extras are added only when non-null, so the caller must treat either one as possibly
        // absent.
        val intent = Intent()
        errorMessage?.let { intent.putExtra(PureLiveLivenessSDK.Extra.EXTRA_ERROR_MESSAGE, it) }
        mediaList?.let { intent.putExtra(PureLiveLivenessSDK.Extra.EXTRA_MEDIA_RESULT, it) }
        setResult(resultCode, intent)
        finish()
    }

    private fun hideStatusBar(binding: ActivityActionBinding) {
        // Draws content behind the system bars and hides them; the insets listener below then
        // compensates for their size.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.systemBars())

        // Size the status bar placeholder and bottom margin from the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The placeholder is resized only for a nonzero top inset, so a 48 px inset sets
            // statusBar's height to 48.
            if (insets.top != 0) {
                with(binding.statusBar) {
                    val params: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    params.height = insets.top
                    this.layoutParams = params
                }
            }

            // The cast relies on the root view sitting directly in the FrameLayout that
            // setContentView places it in.
            val params: FrameLayout.LayoutParams = view.layoutParams as FrameLayout.LayoutParams
            params.bottomMargin = insets.bottom
            view.layoutParams = params

            // Returning CONSUMED stops the insets from being dispatched further to child views.
            WindowInsetsCompat.CONSUMED
        }
    }

    companion object {
        internal fun createStartIntent(context: Context, actions: List<PureLiveAction>): Intent =
            Intent(context, LivenessActivity::class.java).apply {
                // Actions travel as enum ordinals, so reordering PureLiveAction breaks decoding of
                // intents built before the change; actions indexes values() by the same ordinal.
                putExtra(PureLiveLivenessSDK.Extra.EXTRA_ACTIONS, actions.map { it.ordinal }.toIntArray())
            }
    }
}
