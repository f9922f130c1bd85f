/*
 * Pairs a Configuration, stored in the field configuartion, with its License.
 */
package com.fenvabex.mfl.face.model

data class LivenessConfiguration(
    val configuartion: Configuration,
    val license: License
)
