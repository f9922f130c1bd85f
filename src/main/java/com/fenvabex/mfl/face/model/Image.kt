/*
 * Records one image file's name, its source set and whether it passed.
 */
package com.fenvabex.mfl.face.model

data class Image(
    val fileName: String,
    val passed: Boolean,
    val sourceSet: String
)
