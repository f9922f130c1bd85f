package com.calnevia.live.customization

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorTest {

    @Test
    fun resourceDefaultTakesAlphaPercentage() {
        val context = RuntimeEnvironment.getApplication()
        // text_color is #FF212121; 50 % alpha is 127 (0x7F), and no alpha is opaque.
        assertEquals(0x7F212121, ToolbarCustomization().titleColor.getColor(context, 50))
        // A hex literal above Int.MAX_VALUE is a Long in Kotlin, so toInt() is needed to compare
        // it with the Int colour.
        assertEquals(0xFF212121.toInt(), ToolbarCustomization().titleColor.getColor(context))
    }
}
