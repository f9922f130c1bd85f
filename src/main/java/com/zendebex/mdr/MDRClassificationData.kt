/*
 * Carries the front and back class strings, each paired with a Double value.
 */
package com.zendebex.mdr

/**
 * Every field defaults to null, so a side left unset stays null.
 */
data class MDRClassificationData(
    val docClassFront: String? = null,
    val docClassFrontConf: Double? = null,
    val docClassBack: String? = null,
    val docClassBackConf: Double? = null
)
