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

/**
 * Holds one-line static wrappers around platform calls. Each method wraps exactly one constructor,
 * getter or setter and adds no checks, so its behavior and exceptions are those of the wrapped
 * call.
 */
object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(channelId: String, channelName: CharSequence?, importance: Int): NotificationChannel {
        // The channel is built with the given id, name and importance and is not registered here.
        val result: NotificationChannel = NotificationChannel(channelId, channelName, importance)
        return result
    }

    @JvmStatic
    fun m(autoCompleteTextView: AppCompatAutoCompleteTextView): ColorStateList? {
        // Returns the tint list for compound drawables, which may be null when none is set. The
        // other overloads of m that take a widget do the same for their own widget type.
        val result: ColorStateList? = autoCompleteTextView.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(button: AppCompatButton): ColorStateList? {
        val result: ColorStateList? = button.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(checkBox: AppCompatCheckBox): ColorStateList? {
        val result: ColorStateList? = checkBox.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(checkedTextView: AppCompatCheckedTextView): ColorStateList? {
        val result: ColorStateList? = checkedTextView.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(editText: AppCompatEditText): ColorStateList? {
        val result: ColorStateList? = editText.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(multiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): ColorStateList? {
        val result: ColorStateList? = multiAutoCompleteTextView.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(radioButton: AppCompatRadioButton): ColorStateList? {
        val result: ColorStateList? = radioButton.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(textView: AppCompatTextView): ColorStateList? {
        val result: ColorStateList? = textView.compoundDrawableTintList
        return result
    }

    @JvmStatic
    fun m(toggleButton: AppCompatToggleButton): ColorStateList? {
        val result: ColorStateList? = toggleButton.compoundDrawableTintList
        return result
    }

    /**
     * Returns the blend mode used with the compound drawable tint list, which may be null. The
     * overloads below do the same for each other widget type.
     */
    @JvmStatic
    fun compoundDrawableTintMode(autoCompleteTextView: AppCompatAutoCompleteTextView): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = autoCompleteTextView.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(button: AppCompatButton): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = button.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(checkBox: AppCompatCheckBox): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = checkBox.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(checkedTextView: AppCompatCheckedTextView): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = checkedTextView.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(editText: AppCompatEditText): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = editText.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(multiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = multiAutoCompleteTextView.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(radioButton: AppCompatRadioButton): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = radioButton.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(textView: AppCompatTextView): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = textView.compoundDrawableTintMode
        return result
    }

    @JvmStatic
    fun compoundDrawableTintMode(toggleButton: AppCompatToggleButton): PorterDuff.Mode? {
        val result: PorterDuff.Mode? = toggleButton.compoundDrawableTintMode
        return result
    }

    /**
     * The width, height and format are passed to the camera input configuration unchanged.
     */
    @JvmStatic
    fun m(width: Int, height: Int, format: Int): InputConfiguration {
        val result: InputConfiguration = InputConfiguration(width, height, format)
        return result
    }

    @JvmStatic
    fun m(dimensions: Size, surfaceType: Class<out Any?>): OutputConfiguration {
        val result: OutputConfiguration = OutputConfiguration(dimensions, surfaceType)
        return result
    }

    /**
     * Creates the exception without throwing it, so the caller decides whether to throw.
     */
    @JvmStatic
    fun m(): InspectionCompanion.UninitializedPropertyMapException {
        val result: InspectionCompanion.UninitializedPropertyMapException = InspectionCompanion.UninitializedPropertyMapException()
        return result
    }

    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher? {
        val result: OnBackInvokedDispatcher? = componentDialog.onBackInvokedDispatcher
        return result
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    /**
     * Sets the color mode on the given configuration in place and returns nothing.
     */
    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }
}
