/*
 * Stand-in for the JCA/OS toolkit's checked exception of the same name (a commercial library
 * that cannot be had).
 */
package com.dreamsecurity.jcaos.exception;

public class NoSuchModeException extends Exception {
    public NoSuchModeException(String message) {
        super(message);
    }
}
