/*
 * Extends InterruptedIOException, so a catch of IOException also catches a timeout.
 */
package com.fenbetix.protocol;

import java.io.InterruptedIOException;

/**
 * Thrown when no response came back after all tries.
 */
public class TimeoutException extends InterruptedIOException {

    public TimeoutException(String message) {
        super(message);
    }
}
