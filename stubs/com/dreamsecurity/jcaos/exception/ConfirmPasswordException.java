/*
 * Stand-in for the JCA/OS toolkit's checked exception of the same name (a commercial library
 * that cannot be had).
 */
package com.dreamsecurity.jcaos.exception;

public class ConfirmPasswordException extends Exception {
    public ConfirmPasswordException(String message) {
        super(message);
    }
}
