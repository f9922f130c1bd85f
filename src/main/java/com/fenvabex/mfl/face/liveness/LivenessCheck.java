/*
 * Liveness actions a user can be asked to perform, each with a fixed integer code.
 * LivenessCheckState parcels these by ordinal, not code, so reordering constants changes what
 * parcels decode to.
 */
package com.fenvabex.mfl.face.liveness;

public enum LivenessCheck {
    SMILE                  (401),
    RAISE_HEAD_UP          (302),
    LOWER_HEAD_DOWN        (303),
    CLOSE_EYES_AND_OPEN    (100),
    TURN_HEAD_TO_LEFT      (300),
    TURN_HEAD_TO_RIGHT     (301),
    BEST_SHOT              (900);

    private final int value;

    LivenessCheck(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
