package com.fenvabex.mfl.face.model;

/**
 * Error codes are negative and OK is zero; the constants are not listed in numeric order.
 */
public enum FeedbackMessage {
    INVALID_CONFIGURATION   (-104),
    INVALID_LICENSE         (-101),     // gets returned when the application uses expired trial period
    INCOMPATIBLE_HARDWARE   (-100),     // phone does not support SDK
    ACTION_STOPPED          (-27),
    ACTION_NOT_DETECTED      (-25),
    SPOOFING_DETECTED       (-23),      // detection of spoofing method
    SERVER_TIMEOUT          (-22),
    SERVER_FAILURE          (-21),
    PARTIAL_FACE_DETECTED   (-8),      // detected face is too close (or cut by one of the margins)
    CAMERA_ACCESS_DENIED    (-1),       // camera access permission denied
    INSUFFICIENT_IMAGES     (-24),      // images are insufficient for further process
    OK                      (0x00);

    private final int value;

    FeedbackMessage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
