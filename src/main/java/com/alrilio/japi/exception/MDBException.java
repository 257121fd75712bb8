package com.alrilio.japi.exception;

import com.alrilio.japi.util.MDBUtils;

/**
 * lastError stays 0 for the cause constructors and is -1 for the message-only one.
 */
public class MDBException extends RuntimeException {
    protected int lastError = 0;
    protected String errorMessage = "";
    
    /**
     * Constructs a new runtime exception 
     * @param throwable throwable
     */    
    public MDBException(Throwable throwable) {
        super(throwable);    
    }    
    
    /**
     * Constructs a new runtime exception 
     * @param message Error message
     * @param cause throwable
     */    
    public MDBException(String message, Throwable cause) {
        super(message, cause);    
    }        
    
    /**
     * Constructs a new runtime exception 
     * @param errorMessage Error message
     */
    public MDBException(String errorMessage) {
        // No message is passed to super, so getMessage depends on errorMessage for this
        // constructor.
        this.lastError = -1;
        this.errorMessage = errorMessage;
    }    
    
    /**
     * Constructs a new runtime exception 
     * @param errNo     Error No   
     * @param errorMessage Error message
     */    
    public MDBException(int errNo, String errorMessage) {
        this.lastError = errNo;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Constructs a new runtime exception
     * @param errNo     Error No   
     * @param message Error message
     * @param stackTrace stack trace
     */    
    public MDBException(int errNo, String message, StackTraceElement[] stackTrace) {
        this.lastError = errNo;
        this.errorMessage = message;
        // Replaces the trace captured at construction with the supplied one.
        this.setStackTrace(stackTrace);
    }
    
    /**
     * Returns error number
     * @return return error number
     */
    public int getLastError() {
        return lastError;
    }
    
    /**
     * Returns error message
     * @return return error message 
     */    
    public String getMessage() {
        // Falls back to the superclass message when MDBUtils.isExist rejects errorMessage.
        return MDBUtils.isExist(errorMessage) ? errorMessage : super.getMessage();
    }
    
    /**
     * Returns error message with error number
     * @return error message
     */
    public String toString() {
        // new MDBException(5, "bad key") renders as "bad key[ERRNO=5]", with no space before the
        // bracket.
        StringBuffer sb = new StringBuffer();
        sb.append(getMessage());
        sb.append("[ERRNO=");
        sb.append(lastError);
        sb.append("]");
        return sb.toString();
    }
}
