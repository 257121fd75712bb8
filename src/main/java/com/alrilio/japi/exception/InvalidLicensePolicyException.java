/*
 * Unchecked exception that can be built empty, from a message, or wrapping another exception as
 * its cause.
 */
package com.alrilio.japi.exception;

public class InvalidLicensePolicyException extends RuntimeException {

    public InvalidLicensePolicyException() {
        super();
    }

    public InvalidLicensePolicyException(String msg) {
        super(msg);
    }

    public InvalidLicensePolicyException(Exception e) {
        super(e);
    }
}
