/*
 * Pairs a FeedbackMessage with a developer description and a message for the user.
 * getFeedbackMessageDescriptor supplies the fixed table, which a caller can search with getCode to
 * find the text for a given message.
 */
package com.fenvabex.mfl.face.model;

public class FeedbackMessageDescriptor {
    private final FeedbackMessage code;
    private final String description;
    private final String message;

    public FeedbackMessageDescriptor(FeedbackMessage code, String description, String message) {
        this.code = code;
        this.description = description;
        this.message = message;
    }

    /**
     * Builds a new nine-entry array on each call, so changes to one result do not affect another.
     * Entries are not in enum order, and INVALID_CONFIGURATION, ACTION_STOPPED and
     * ACTION_NOT_DETECTED have no entry, so a search for those codes finds nothing.
     */
    public static FeedbackMessageDescriptor[] getFeedbackMessageDescriptor() {
        return new FeedbackMessageDescriptor[] {
                new FeedbackMessageDescriptor(FeedbackMessage.INVALID_LICENSE, "SDK trial license expired.", "SDK trial license expired."),
                new FeedbackMessageDescriptor(FeedbackMessage.INCOMPATIBLE_HARDWARE, "No front-camera device found", "Use a phone with a front facing camera."),
                new FeedbackMessageDescriptor(FeedbackMessage.PARTIAL_FACE_DETECTED, "Detected face is too close or cut by one of the margins that results into incomplete face image data.", "Center your face inside the displayed frame."),
                new FeedbackMessageDescriptor(FeedbackMessage.CAMERA_ACCESS_DENIED, "Access to the phone’s camera is denied", "Provide access to the phone’s camera"),
                new FeedbackMessageDescriptor(FeedbackMessage.OK, "Everything’s fine", ""),
                new FeedbackMessageDescriptor(FeedbackMessage.SERVER_FAILURE, "Passive liveness server failure", "Passive liveness server failure"),
                new FeedbackMessageDescriptor(FeedbackMessage.SERVER_TIMEOUT, "Passive liveness server Timeout", "Passive liveness server Timeout"),
                new FeedbackMessageDescriptor(FeedbackMessage.SPOOFING_DETECTED, "Detected spoof images", "Detected spoof images"),
                new FeedbackMessageDescriptor(FeedbackMessage.INSUFFICIENT_IMAGES, "Insufficient images", "Insufficient images"),
        };
    }

    public FeedbackMessage getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }
}
