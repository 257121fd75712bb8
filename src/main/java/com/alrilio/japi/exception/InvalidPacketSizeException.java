/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class InvalidPacketSizeException extends RuntimeException {
    public InvalidPacketSizeException() {
        super();
    }

    public InvalidPacketSizeException(String msg) {
        super(msg);
    }

    public InvalidPacketSizeException(Exception e) {
        super(e);
    }
}
