/*
 * Liveness settings held by LivenessConfiguration: image and video count limits, license fields,
 * bundle IDs, namespace and status.
 */
package com.fenvabex.mfl.face.model

data class Configuration(
    val bundleIds: List<String>?,
    val imageMaxCount: Int,
    val imageMinCount: Int,
    val licenseUpdatedOn: String?,
    val licenseUrl: String?,
    val namespace: String?,
    val status: String,
    val updatedOn: String?,
    val videoMaxCount: Int,
    val videoMinCount: Int
)
