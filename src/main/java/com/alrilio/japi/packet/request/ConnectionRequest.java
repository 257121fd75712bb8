package com.alrilio.japi.packet.request;

import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 로그인 아이디를 이용하여 접속 요청을 하는 기능을 제공
 * </p>
 *
 */
public class ConnectionRequest extends Request {

    //================================================================================
    // Members 
    //================================================================================	
	
    /** a opcode */
	public static final short opcode = packOpcode(0, 0);
	private String loginId;
	
    //================================================================================
    // Methods 
    //================================================================================	
	
	/**
	 * constructor
	 */
    public ConnectionRequest() {
    }
	
	/**
	 * constructor
	 * 
	 * @param loginId			a login ID
	 * @throws NoSuchAlgorithmException
	 */
	public ConnectionRequest(final String loginId) throws NoSuchAlgorithmException {
		setLoginId(loginId);
	}
	
	/**
	 * Returns a class name
	 * 
	 * @return a class name
	 */
	public String getName() {
        return "ReqConnection";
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
	 * Returns a login ID
	 * 
	 * @return a login ID
	 */
	public String getLoginId() {
		return loginId;
	}

	/**
	 * set a login ID
	 * 
	 * @param loginId			a login ID to set
	 */
	public void setLoginId(String loginId) {
		
		this.loginId = loginId;
		
		if (!MDBUtils.isExist(loginId)) {
			throw new IllegalArgumentException("Login ID is empty.");
		}
	}	

	/**
	 * generating a body
	 */
	public void writeBody(MDBDataOutputStream out) throws IOException {
		
		if (!MDBUtils.isExist(getLoginId())) {
			throw new IllegalArgumentException("Login ID is empty.");
		}

		try {
			final byte[] loginIdDigestPlain = new StringBuffer().append(getLoginId()).append('$').toString().getBytes("euc-kr");
			final String loginIdDigest = HashGenerator.genHashAsStringToBase64(loginIdDigestPlain);

			out.write(loginIdDigestPlain);
			out.writeBytes(loginIdDigest);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
}
