/*
 * Wraps single Android framework calls in static methods: it builds notification channels and
 * camera input and output configurations, reads the compound drawable tint list and tint mode of
 * AppCompat text widgets, gets a dialog's back-invoked dispatcher and sets a configuration's color
 * mode. Each method makes one call and returns its result unchanged. The methods share no state
 * and need no call order. They do no platform version check, so callers must ensure the wrapped
 * API exists on the running device.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher

import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(channelId: String, channelName: CharSequence?, importance: Int): NotificationChannel {
        // The id, name and importance go straight to the framework constructor, with no validation
        // here.
        return NotificationChannel(channelId, channelName, importance)
    }

    /**
     * The overloads named m are chosen at compile time by the argument's static type, so an
     * instance declared as AppCompatTextView goes to the AppCompatTextView overload whatever its
     * runtime subclass. Every overload reads the same TextView getter, which gives null when no
     * tint list has been set.
     */
    @JvmStatic
    fun m(autoCompleteTextView: AppCompatAutoCompleteTextView): ColorStateList? {
        return autoCompleteTextView.compoundDrawableTintList
    }

    @JvmStatic
    fun m(button: AppCompatButton): ColorStateList? {
        return button.compoundDrawableTintList
    }

    @JvmStatic
    fun m(checkBox: AppCompatCheckBox): ColorStateList? {
        return checkBox.compoundDrawableTintList
    }

    @JvmStatic
    fun m(checkedTextView: AppCompatCheckedTextView): ColorStateList? {
        return checkedTextView.compoundDrawableTintList
    }

    @JvmStatic
    fun m(editText: AppCompatEditText): ColorStateList? {
        return editText.compoundDrawableTintList
    }

    @JvmStatic
    fun m(multiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): ColorStateList? {
        return multiAutoCompleteTextView.compoundDrawableTintList
    }

    @JvmStatic
    fun m(radioButton: AppCompatRadioButton): ColorStateList? {
        return radioButton.compoundDrawableTintList
    }

    @JvmStatic
    fun m(textView: AppCompatTextView): ColorStateList? {
        return textView.compoundDrawableTintList
    }

    @JvmStatic
    fun m(toggleButton: AppCompatToggleButton): ColorStateList? {
        return toggleButton.compoundDrawableTintList
    }

    /**
     * Returns the blending mode used to apply the compound drawable tint, or null when none has
     * been set.
     */
    @JvmStatic
    fun compoundDrawableTintMode(autoCompleteTextView: AppCompatAutoCompleteTextView): PorterDuff.Mode? {
        return autoCompleteTextView.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(button: AppCompatButton): PorterDuff.Mode? {
        return button.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(checkBox: AppCompatCheckBox): PorterDuff.Mode? {
        return checkBox.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(checkedTextView: AppCompatCheckedTextView): PorterDuff.Mode? {
        return checkedTextView.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(editText: AppCompatEditText): PorterDuff.Mode? {
        return editText.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(multiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): PorterDuff.Mode? {
        return multiAutoCompleteTextView.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(radioButton: AppCompatRadioButton): PorterDuff.Mode? {
        return radioButton.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(textView: AppCompatTextView): PorterDuff.Mode? {
        return textView.compoundDrawableTintMode
    }

    @JvmStatic
    fun compoundDrawableTintMode(toggleButton: AppCompatToggleButton): PorterDuff.Mode? {
        return toggleButton.compoundDrawableTintMode
    }

    /**
     * Width, height and format pass unchanged to the input configuration of a reprocessable camera
     * capture session.
     */
    @JvmStatic
    fun m(width: Int, height: Int, format: Int): InputConfiguration {
        return InputConfiguration(width, height, format)
    }

    /**
     * This constructor takes a surface class instead of a surface, which allows the output's
     * surface to be supplied later.
     */
    @JvmStatic
    fun m(dimensions: Size, surfaceType: Class<out Any?>): OutputConfiguration {
        return OutputConfiguration(dimensions, surfaceType)
    }

    /**
     * Only creates the exception and does not throw it, so throwing is left to the caller.
     */
    @JvmStatic
    fun m(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    /**
     * Gives the platform dispatcher where back callbacks are registered for this dialog.
     */
    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher? {
        return componentDialog.onBackInvokedDispatcher
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        // Mutates the passed Configuration in place, so every holder of that same object sees the
        // new color mode.
        configuration.colorMode = colorMode
    }
}
