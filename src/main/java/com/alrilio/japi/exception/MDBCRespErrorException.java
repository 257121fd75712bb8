/*
 * Checked exception that keeps an optional error code and error message beside the standard
 * Throwable message, so callers must catch or declare it.
 */
package com.alrilio.japi.exception;

import com.alrilio.japi.util.StringUtil;

public class MDBCRespErrorException extends Exception {

    private String errCode = null;
    private String errMsg = null;

    /**
     * The Throwable message is built from msg and code by StringUtil.null2void, while errMsg keeps
     * msg exactly as passed, even null.
     */
    public MDBCRespErrorException(String code, String msg) {
        super(StringUtil.null2void(msg, code));
        setErrCode(code);
        setErrMsg(msg);
    }
    
    /**
     * errCode stays null here and in the wrapping constructor; only the two-argument form sets it.
     */
    public MDBCRespErrorException(String msg) {
        super(msg);
        setErrMsg(msg);
    }
    
    public MDBCRespErrorException(Exception e) {
        super(e);
        setErrMsg(StringUtil.null2void(e));
    }    

    public String getErrCode() {
        return errCode;
    }

    protected void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    protected void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

}
