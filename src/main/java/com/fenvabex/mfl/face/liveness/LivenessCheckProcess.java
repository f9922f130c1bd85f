/*
 * One requested liveness check: its code, a timeout in seconds that is 25 unless the
 * three-argument constructor gives one, and how many cycles to run.
 */
package com.fenvabex.mfl.face.liveness;

public class LivenessCheckProcess {

    private final LivenessCheck code;
    private byte timeoutSec = 25;
    private byte checkCycles;

    public LivenessCheckProcess(LivenessCheck code, byte checkCycles) {
        this.code = code;
        this.checkCycles = checkCycles;
    }

    public LivenessCheckProcess(LivenessCheck code, byte timeoutSec, byte checkCycles) {
        this.code = code;
        this.timeoutSec = timeoutSec;
        this.checkCycles = checkCycles;
    }

    public byte getCheckCycles() {
        // Non-positive counts read as 1; a value above 127 wraps negative as a byte, so (byte) 200
        // becomes -56 and also reads as 1.
        return (byte) (checkCycles <= 0 ? 1 : checkCycles);
    }

    public LivenessCheck getCode() {
        return code;
    }

    public byte getTimeoutSec() {
        return timeoutSec;
    }
}
