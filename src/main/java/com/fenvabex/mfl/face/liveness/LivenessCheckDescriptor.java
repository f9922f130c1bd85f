/*
 * Immutable entry in the check catalogue that Liveness builds, pairing a LivenessCheck with a
 * developer description and the instruction text addressed to the user.
 */
package com.fenvabex.mfl.face.liveness;

public class LivenessCheckDescriptor {

    private final String description;
    private final String message;
    private final LivenessCheck code;

    public LivenessCheckDescriptor(LivenessCheck code, String description, String message) {
        this.code = code;
        this.description = description;
        this.message = message;
    }

    public LivenessCheck getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }
}
