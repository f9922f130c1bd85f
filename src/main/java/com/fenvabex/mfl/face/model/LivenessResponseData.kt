package com.fenvabex.mfl.face.model

/**
 * The server's reply to a liveness command, as ExecutionFeedback decrypts it: the request, its
 * timestamp key, the hash of the image it received, and the verdict on each image.
 */
data class LivenessResponseData(
    val requestId: String,
    val tsKey: String?,
    val hashData: HashData,
    val face: String?,
    val result: Result
) {
    /**
     * images can be null, so a reply may carry no per-image verdicts.
     */
    data class Result(val images: List<Image>?)
}
