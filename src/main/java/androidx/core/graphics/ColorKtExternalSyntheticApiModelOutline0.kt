/*
 * Wraps single framework calls in static methods: saving styleable attribute data on a PreviewView
 * or CoordinatorLayout, wrapping an Intent in a JobWorkItem, and creating a ShortcutInfo builder.
 * Each method forwards its arguments unchanged and keeps no state.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.camera.view.PreviewView
import androidx.coordinatorlayout.widget.CoordinatorLayout

object ColorKtExternalSyntheticApiModelOutline0 {
    // Intentionally empty.
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(previewView: PreviewView, context: Context, attrs: IntArray, attributeSet: AttributeSet?, styleAttrs: TypedArray, defStyleAttr: Int, defStyleRes: Int) {
        // Records which attributes and styles set this view's values, for layout inspection tools.
        previewView.saveAttributeDataForStyleable(context, attrs, attributeSet, styleAttrs, defStyleAttr, defStyleRes)
    }

    @JvmStatic
    fun m(coordinatorLayout: CoordinatorLayout, context: Context, attrs: IntArray, attributeSet: AttributeSet?, styleAttrs: TypedArray, defStyleAttr: Int, defStyleRes: Int) {
        coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, styleAttrs, defStyleAttr, defStyleRes)
    }

    @JvmStatic
    fun m(work: Intent): JobWorkItem {
        return JobWorkItem(work)
    }

    @JvmStatic
    fun m(context: Context, id: String): ShortcutInfo.Builder {
        // The builder is returned before it is built, so callers still set its fields and call
        // build().
        return ShortcutInfo.Builder(context, id)
    }
}
