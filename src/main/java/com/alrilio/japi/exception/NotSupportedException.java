package com.alrilio.japi.exception;

/**
 * Unchecked: an argument type, mode or operation that the code does not support.
 */
public class NotSupportedException extends RuntimeException {
    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String msg) {
        super(msg);
    }
}
