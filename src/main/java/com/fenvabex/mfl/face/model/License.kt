/*
 * Holds the enc_public_key, payload_b64 and signature text that LivenessConfiguration carries.
 */
package com.fenvabex.mfl.face.model

data class License(
    val enc_public_key: String,
    val payload_b64: String,
    val signature: String
)
