package com.zendebex.mdr

/**
 * MDROutput class holds the captured document images and, optionally, classification data.
 * @property imageFront : The front image of the document.
 * @property imageBack : The back image of the document.
 * @property facePortrait : The face portrait image.
 * @param classificationData : If provided, contains the metadata of the classification.
 *
 * @constructor Creates a new MDROutput object.
 */
data class MDROutput(
    val imageFront: String?,
    val imageBack: String?,
    val facePortrait: String? = null,
    internal val classificationData: MDRClassificationData? = null
)
