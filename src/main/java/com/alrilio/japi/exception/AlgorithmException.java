/*
 * Unchecked exception that carries only a message, so call sites need no throws clause.
 */
package com.alrilio.japi.exception;

public class AlgorithmException extends RuntimeException {
    public AlgorithmException(String msg) {
        super(msg);
    }
}
