/*
 * Integer result codes reported by the liveness flow, with SUCCESS as -1 and every error as a
 * positive value. The codes 14 through 32 cover license checks, and isOnlineLicenseResultCode
 * recognises them by that range.
 */
package com.calnevia.live.core

object PureLiveLivenessResultCode {
    /**
     * Negative, so it lies outside every error value below, including the license range.
     */
    const val SUCCESS = -1
    const val ERROR = 3
    const val ATTEMPTS_EXHAUSTED_ERROR = 4
    const val VIDEO_RECORD_ERROR = 5
    const val NO_ACTIONS_ERROR = 6
    const val FORCE_CLOSED = 7
    const val DEVICE_HAS_NO_FRONT_CAMERA = 8
    const val DEVICE_HAS_NO_MAIN_CAMERA = 9
    const val DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED = 10
    const val USER_CLOSED_LIVENESS = 13
    const val FACE_ALIGNMENT_TIMEOUT = 12

    const val INVALID_LICENSE_SERVER_REQUEST = 14
    const val INVALID_LICENSE_SERVER_RESPONSE = 25
    const val CHECK_LICENSE_UNKNOWN_ERROR = 26
    const val CHECK_LICENSE_TEMPORARY_ERROR = 15
    const val CHECK_LICENSE_TIMEOUT = 16
    const val INVALID_LICENSE_PRODUCT_ID = 17
    const val LICENSE_REVOKED= 18 //: The license is revoked
    const val INVALID_LICENSE_KEY= 19 //: The license key is invalid
    const val LICENSE_EXPIRED= 20 //: license expired
    const val LICENSE_SUSPENDED= 21 //: The license is suspended
    const val LICENSE_LIMIT_REACHED= 22 //: The usage limit of the license has been exceeded
    const val LICENSE_SERVER_NO_CONNECTION= 23 //: License server connection error
    const val LICENSE_FRAUD_DETECTED= 24
    const val INVALID_LICENSE_DATA = 27 //:Invalid license data.

    const val SYNC_CHECK_LICENSE_METHOD_USED=28
    const val LICENSE_BUNDLE_ERROR =29
    const val LICENSE_NOT_INITIALIZED =30
    const val LICENSE_PARSE_ERROR =31
    const val LICENSE_ACTIVATION_LIMIT_REACHED =32

    /**
     * Tests the inclusive range 14..32, so license codes must stay contiguous; a license code
     * added outside that range would not be recognised. For example, 20 (LICENSE_EXPIRED) and 28
     * (SYNC_CHECK_LICENSE_METHOD_USED) return true, while 13 (USER_CLOSED_LIVENESS) and null
     * return false.
     */
    fun isOnlineLicenseResultCode(code: Int?):Boolean{
        if (code == null) return false
        return code in (INVALID_LICENSE_SERVER_REQUEST..LICENSE_ACTIVATION_LIMIT_REACHED)
    }
}
