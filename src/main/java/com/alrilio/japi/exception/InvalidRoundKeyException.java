/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class InvalidRoundKeyException extends RuntimeException {

    public InvalidRoundKeyException() {
        super();
    }

    public InvalidRoundKeyException(String msg) {
        super(msg);
    }

    public InvalidRoundKeyException(Exception e) {
        super(e);
    }
}
