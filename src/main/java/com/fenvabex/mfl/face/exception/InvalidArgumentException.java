/*
 * Checked exception with a message; Liveness.setLivenessChecks throws it for a null or empty check
 * array.
 */
package com.fenvabex.mfl.face.exception;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
