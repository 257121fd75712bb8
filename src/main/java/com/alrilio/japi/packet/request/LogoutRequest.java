package com.alrilio.japi.packet.request;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;

import java.io.IOException;

/**
 * <p>
 * user 로그 아웃 요청하는 기능을 제공
 * </p>
 *
 */
public class LogoutRequest extends Request {

    //================================================================================
    // Members 
    //================================================================================	
	
	/** a opcode */
	public static final short opcode = packOpcode(0, 2);
	
    //================================================================================
    // Methods 
    //================================================================================	
	
	
	/**
	 * constructor
	 */
    public LogoutRequest() {
    	
    }
	
	/**
	 * constructor
	 * 
	 * @param keyInfo				a key info to set
	 */
	public LogoutRequest(final KeyIvPair keyInfo) {
		setKeyInfo(keyInfo);
	}
	
	/**
	 * Returns a class name
	 * 
	 * @return a class name
	 */
	public String getName() {
        return "ReqLogout";
    }
	
	/**
	 * Returns a opcode
	 * 
	 * @return a opcode
	 */
	public short getOpcode() {
		return opcode;
	}
	
	/**
	 * generating a body
	 */
	public void writeBody(MDBDataOutputStream out) throws IOException {
		
		try {
			final String digest = HashGenerator.genHashAsStringToBase64("".getBytes());
	    	out.writeBytes(digest);	
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
}
