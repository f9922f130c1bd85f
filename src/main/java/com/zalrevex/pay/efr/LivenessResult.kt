/*
 * Gson-serialized payload of the Dart "livenessResult" call.
 */
package com.zalrevex.pay.efr

data class LivenessResult(
    val faceResult: FaceResultData,
    val livenessActionResult: LivenessActionResultData?,
    val lastWarningMessage:String
)
