/*
 * Wraps a single image string in a data class with value equality.
 */
package com.fenvabex.mfl.face.model

data class HashData(
    val image: String
)
