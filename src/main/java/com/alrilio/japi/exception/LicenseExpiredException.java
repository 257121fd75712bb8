/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class LicenseExpiredException extends RuntimeException {

    public LicenseExpiredException() {
        super();
    }

    public LicenseExpiredException(String msg) {
        super(msg);
    }

    public LicenseExpiredException(Exception e) {
        super(e);
    }
}
