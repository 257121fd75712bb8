/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class UnknownOpCodeException extends RuntimeException {
    public UnknownOpCodeException() {
        super();
    }

    public UnknownOpCodeException(String msg) {
        super(msg);
    }

    public UnknownOpCodeException(Exception e) {
        super(e);
    }
}
