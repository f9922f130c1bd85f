/*
 * Mutable progress of best-face selection: timeout, elapsed seconds, status and two face counters.
 */
package com.fenvabex.mfl.face.model;

public class BestFaceIsolationState {
    public byte timeoutSec;
    public float elapsedSec;
    /**
     * The constructor does not set either counter, so both start at 0.
     */
    public byte goodFaceCount;
    public byte bestFaceCount;
    public ProcessStatus status;

    public BestFaceIsolationState(byte timeout, float elapsed, ProcessStatus status) {
        this.timeoutSec = timeout;
        this.elapsedSec = elapsed;
        this.status = status;
    }
}
