/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class DateExpirationException extends RuntimeException {

    public DateExpirationException() {
        super();
    }

    public DateExpirationException(String msg) {
        super(msg);
    }

    public DateExpirationException(Exception e) {
        super(e);
    }
}
