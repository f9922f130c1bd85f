package com.zendebex.mdr.scanner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import com.zendebex.mdr.utils.Logger

/**
 * Hosts a ScannerFragment in this view's own id slot, so the view must have an id and sit inside
 * an AppCompatActivity.
 */
class MDRScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var fragment: ScannerFragment? = null

    /**
     * Starts the document scanning fragment within the scanner view.
     */
    internal fun startDocumentScan() {
        Logger.instance.debug("invoked")
        try {
            // The cast throws ClassCastException when the view is not in an AppCompatActivity;
            // only IllegalArgumentException is caught below.
            val fm = (this.getResolvedContext() as AppCompatActivity).supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            fragment = ScannerFragment()
            ft.replace(this.id, fragment!!, "fragment_mdr_doc")
            ft.commit()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Remove feature manually
     */
    internal fun removeView() {
        Logger.instance.debug("invoked")
        // Nothing to remove when no scan was started; calling this twice repeats the same remove
        // transaction.
        fragment ?: return
        val fm = (this.getResolvedContext() as AppCompatActivity).supportFragmentManager
        // Allowing state loss lets removal run from onDetachedFromWindow even after the activity
        // has saved its state.
        fm.beginTransaction().remove(fragment!!).commitAllowingStateLoss()
    }

    /**
     * Gets the overlay view
     */
    internal fun getOverlayView(): ViewGroup? {
        return fragment?.getOverlayContainer()
    }

    /**
     * Capture manually
     */
    internal fun capture() {
        Logger.instance.debug("invoked")
        fragment?.captureDocumentImage()
    }

    /**
     * Resumes scanning manually
     */
    internal fun go() {
        Logger.instance.debug("invoked")
        fragment?.startScanning()
    }

    /**
     * Remove feature when the view detach
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.instance.debug("invoked")
        removeView()
    }

    /**
     * Re-measures and lays out at the current size; posted from requestLayout so children added at
     * runtime get laid out even when the parent skips a layout pass.
     */
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        post(measureAndLayout)
    }

    /**
     * Gets the Appropriate Context
     */
    private fun getResolvedContext(): Context {
        // Unwraps every ContextWrapper level until the activity is reached.
        var context = context
        while (context !is Activity && context is ContextWrapper) {
            context = context.baseContext
        }
        return context
    }
}
