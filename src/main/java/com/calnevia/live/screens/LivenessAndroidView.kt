package com.calnevia.live.screens

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.calnevia.live.R
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.Color
import com.calnevia.live.customization.Icon
import com.calnevia.live.customization.UICustomization
import com.calnevia.live.databinding.ActivityActionBinding
import com.calnevia.live.screens.presentation.LivenessMVPContract
import com.calnevia.live.utils.mapToPreview

/**
 * The view side of the liveness screen, shared by LivenessActivity and LivenessFragment: it lays
 * out activity_action from the UI customization and renders what the presenter tells it.
 */
interface LivenessAndroidView : LivenessMVPContract.View {
    /**
     * Null once the view is gone; every method below then returns without effect.
     */
    var binding: ActivityActionBinding?
    var presenter: LivenessMVPContract.Presenter?
    var currentIcon: Icon?
    var lowLightWasDetected: Boolean
    /**
     * Read before getContext() for strings, so hints follow the configured locale.
     */
    val localeContext: Context?
    var scanAnimator: ViewPropertyAnimator?
    val customization: UICustomization
    val allowDebugVisualization: Boolean
    val actions: List<PureLiveAction>

    fun getContext(): Context?
    fun getActivity(): Activity?

    /**
     * Ends the screen with the result code, the error message and the recorded media.
     */
    fun finish(resultCode: Int, errorMessage: String?, mediaList: Array<PureLiveAbstractMedia>?)

    /**
     * Opens the camera once the preview's surface exists, and sizes the preview to the camera's.
     */
    fun initPreview(binding: ActivityActionBinding) {
        // Must be set before the texture becomes available: a listener added later gets no
        // onSurfaceTextureAvailable call, and the camera never opens.
        binding.preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // openCamera sets previewSize before returning, so it is read after the call; it
                // stays null if no camera was set up.
                presenter?.openCamera(surface)
                // The camera's sizes are landscape and the screen is portrait.
                presenter?.previewSize?.let { binding.preview.setAspectRatio(it.height, it.width) }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
    }

    /**
     * Applies the UI customization and the licence's watermark and version settings.
     */
    fun initView(binding: ActivityActionBinding) {
        val context = binding.root.context
        with(customization.toolbarCustomization) {
            binding.tvTitle.text = titleText
            binding.tvTitle.style(titleStyle, titleFont, titleFontStyle, titleSize, titleColor, titleAlpha)
            // Only a non-centred title is changed; a centred one keeps the layout's alignment.
            if (!isTitleCentered) binding.tvTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            closeButtonIcon?.let { binding.ibClose.setImageResource(it) }
            binding.ibClose.setColorFilter(closeButtonColor.getColor(context))
            binding.toolbar.setBackgroundColor(backgroundColor.getColor(context, backgroundAlpha))
        }
        binding.ibClose.setOnClickListener { shutDown(PureLiveLivenessResultCode.USER_CLOSED_LIVENESS) }

        with(customization.centerHintCustomization) {
            binding.centerHint.style(textStyle, textFont, textFontStyle, textSize, textColor, textAlpha)
            binding.centerHint.background = GradientDrawable().apply {
                setColor(backgroundColor.getColor(context, backgroundOpacity))
                cornerRadius = backgroundCornerRadius.toFloat()
            }
        }

        with(customization.faceFrameCustomization) {
            binding.frameView.geometryType = geometryType
            binding.frameView.strokeWidthPx = strokeWidth.toFloat()
            binding.frameView.strokePadding = strokePadding.toFloat()
            binding.frameView.notAlignedColor = strokeFaceNotAlignedColor.getColor(context, strokeAlpha)
            binding.frameView.alignedColor = strokeFaceAlignedColor.getColor(context, strokeAlpha)
            // The oval's ratio comes from the geometry type, so it follows whatever shape is
            // configured.
            setOvalRatio(geometryType.ratio)
        }
        with(customization.backgroundCustomization) {
            binding.frameView.outsideColor = backgroundColor.getColor(context, backgroundAlpha)
        }

        val licenseManager = PureLiveLivenessSDK.licenseManager
        // The version and logo visibility come from the licence; the customization only sets their
        // style, image and tint.
        binding.versionText.visibility = if (licenseManager.showVersionNumber) View.VISIBLE else View.GONE
        binding.versionText.text = PureLiveLivenessSDK.version
        with(customization.versionLabelCustomization) {
            binding.versionText.style(textStyle, textFont, textFontStyle, textSize, textColor, textAlpha)
        }
        binding.logo.visibility = if (licenseManager.isLogoVisible) View.VISIBLE else View.GONE
        customization.logoCustomization?.let { logo ->
            logo.logoIcon?.let { binding.logo.setImageBitmap(it) }
            binding.logo.setColorFilter(logo.logoTint.getColor(context))
        }

        val antiScam = customization.antiScamCustomization
        // The anti-scam box is shown only when that customization is given.
        binding.llAntiscam.visibility = if (antiScam != null) View.VISIBLE else View.GONE
        antiScam?.let {
            it.textMessage?.let { message -> binding.tvAntiscam.text = message }
            // No font style is passed, so a custom font is used in its normal style.
            binding.tvAntiscam.style(it.textStyle, it.textFont, null, it.textSize, it.textColor, it.textAlpha)
            binding.llAntiscam.background = GradientDrawable().apply {
                setColor(it.backgroundColor.getColor(context, it.backgroundOpacity))
                cornerRadius = it.cornerRadius.toFloat()
            }
        }

        binding.logText.visibility = if (allowDebugVisualization) View.VISIBLE else View.GONE
        binding.viewLog.visibility = if (allowDebugVisualization) View.VISIBLE else View.GONE
        binding.viewLog.setOnClickListener { context.startActivity(Intent(context, LogActivity::class.java)) }
        // The hint animation stays hidden until updateHint brings an icon.
        binding.lottieView.visibility = View.GONE
    }

    override fun showActionTimeoutDialog() {
        // Without an activity no dialog is shown, and neither retry nor close is offered.
        val context = getActivity() ?: return
        val builder = customization.dialogStyle?.let { AlertDialog.Builder(context, it) } ?: AlertDialog.Builder(context)
        // The dialog can't be dismissed, so the user must choose retry or close.
        builder.setMessage(localized(R.string.action_timeout_message))
            .setCancelable(false)
            .setPositiveButton(localized(R.string.action_timeout_retry)) { _, _ -> presenter?.restartCurrentAction() }
            .setNegativeButton(localized(R.string.action_timeout_close)) { _, _ ->
                shutDown(PureLiveLivenessResultCode.USER_CLOSED_LIVENESS)
            }
            .show()
    }

    /**
     * Shows the hint in the configured locale, and the icon as an animation or a drawable.
     */
    override fun updateHint(messageResId: Int, icon: Icon?) {
        val binding = binding ?: return
        binding.centerHint.text = localized(messageResId)
        // The text is always updated, but the same icon is not set again, so a running animation
        // isn't restarted on every hint.
        if (icon == currentIcon) return
        currentIcon = icon
        val lottie = binding.lottieView
        when {
            // With hideAnimation set, icons are never shown, though currentIcon still follows
            // them.
            icon == null || customization.hintAnimation.hideAnimation -> lottie.visibility = View.GONE
            icon is Icon.AnimatedIcon -> {
                lottie.visibility = View.VISIBLE
                lottie.setAnimation(icon.animationRes)
                lottie.playAnimation()
            }
            icon is Icon.DrawableIcon -> {
                lottie.visibility = View.VISIBLE
                lottie.setImageDrawable(icon.icon)
            }
        }
    }

    override fun updateBounds(analyzedSize: Size, boundingBox: RectF) {
        val frameView = binding?.frameView ?: return
        // The box is in the analysed frame's coordinates and is mapped onto the frame view's
        // current size.
        frameView.debugBounds = boundingBox.mapToPreview(
            analyzedSize,
            android.graphics.Rect(0, 0, frameView.width, frameView.height)
        )
    }

    override fun shutDown(resultCode: Int, result: List<PureLiveAbstractMedia>?, errorMessage: String?) {
        // The presenter is marked first so its own later shutDown calls do nothing; finish is
        // posted to the main thread because shutDown also comes from camera threads.
        presenter?.shutDowned = true
        Handler(Looper.getMainLooper()).post { finish(resultCode, errorMessage, result?.toTypedArray()) }
    }

    override fun startScan() {
        val frameView = binding?.frameView ?: return
        // A running scan animation is cancelled first so two animations don't drive the same
        // scale.
        scanAnimator?.cancel()
        scanAnimator = frameView.animate().scaleX(SCAN_SCALE).scaleY(SCAN_SCALE).setDuration(SCAN_DURATION).also { it.start() }
    }

    override fun stopScan() {
        scanAnimator?.cancel()
        scanAnimator = null
        binding?.frameView?.apply {
            // Cancelling leaves the frame at its current scale, so it is set back to full size.
            scaleX = 1f
            scaleY = 1f
        }
    }

    /**
     * Lights the face with the flash colour over the whole screen.
     */
    override fun lowLightDetected(level: Float) {
        val binding = binding ?: return
        lowLightWasDetected = true
        val flashColor = customization.antiScamCustomization?.flashColor ?: Color.ColorRes(R.color.flash_color)
        // level times 100, clamped to 0 to 100: 0.4 gives 40 and 1.5 gives 100.
        binding.root.setBackgroundColor(flashColor.getColor(binding.root.context, (level * 100).toInt().coerceIn(0, 100)))
    }

    override fun setOvalRatio(ratio: Float) {
        binding?.frameView?.ovalRatio = ratio
    }

    override fun setFaceFitted(value: Boolean) {
        binding?.frameView?.faceFitted = value
    }

    override fun updateFrameRelativeHeight(relativeHeight: Float) {
        binding?.frameView?.frameRelativeSize = relativeHeight
    }

    override fun updateLogText(log: String) {
        binding?.logText?.text = log
    }

    private fun localized(resId: Int): String =
        (localeContext ?: getContext())?.getString(resId).orEmpty()

    private fun TextView.style(style: Int?, font: Int?, fontStyle: Int?, size: Int?, color: Color, alpha: Int?) {
        // The text appearance goes first so the explicit font, size and colour below override it.
        style?.let { setTextAppearance(it) }
        // With a font, fontStyle applies to it (0 when none); with no font, fontStyle restyles the
        // current typeface; with neither, the typeface is unchanged.
        font?.let { setTypeface(ResourcesCompat.getFont(context, it), fontStyle ?: 0) }
            ?: fontStyle?.let { setTypeface(typeface, it) }
        size?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
        // The colour is always set, replacing the appearance's colour.
        setTextColor(color.getColor(context, alpha))
    }

    companion object {
        /**
         * The scan animation grows the frame to 108% over 1.5 s.
         */
        private const val SCAN_SCALE = 1.08f
        private const val SCAN_DURATION = 1500L
    }
}
