package com.alrilio.japi.cipher;

import com.alrilio.japi.util.StringUtil;

/**
 * flag starts at 'F'. type and code stay at the zero char and 0 until set, and only flag has
 * a getter.
 */
public class EventRecord {
    protected char type;
    protected char flag = 'F';
    protected long code;
    protected String message;
    
    public void setType(char c) {
        this.type = c;
    }
    
    public char getFlag() {
        return flag;
    }

    public void setFlag(char flag) {
        this.flag = flag;
    }    
    
    public void setCode(long code) {
        this.code = code;
    }
    
    /**
     * Stores StringUtil.null2void of the throwable as the message.
     */
    public void setErrorMessage(Throwable t) {
        setMessage(StringUtil.null2void(t));
    }
    
    public void setMessage(String msg) {
        this.message = msg;
    }
}
