package com.zalrevex.pay.efr

/** The face part of the "livenessResult" JSON; the portrait fields are set only when it passed. */
data class FaceResultData(
    val status: String,
    var faceImage: String? = null,
    var faceImageHash: String? = null,
    var thumbnail: String? = null,
    var feedbackMessage: String? = null,
    var elapsesTimeSec: String? = null
)

/** The first liveness check's outcome in the "livenessResult" JSON. */
data class LivenessActionResultData(
    val livenessCheck: String,
    val elapsedSec: String,
    val status: String
)
