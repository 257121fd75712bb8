package com.alrilio.japi.packet.request;

import com.alrilio.japi.packet2.Credentials;
import com.alrilio.japi.aria.PasswordDecoder;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.ByteArrayUtil;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 로그인 아이디와 비밀번호를 이용하여 로그인 하는 기능을 제공
 * </p>
 *
 */
public class LoginRequest extends Request implements Credentials {

    //================================================================================
    // Members
    //================================================================================	
	
    /** a opcode */
	public static final short opcode = packOpcode(0, 1);
	
	/** a login id */
	private String loginId;
	
	/** a encrypted password */
	private String password;
	
	/** a random string (Base64) */
	private String random;
	
    //================================================================================
    // Methods
    //================================================================================
	
	/**
	 * constructor
	 */
    public LoginRequest() {
	}
	
	/**
	 * constructor
	 * 
	 * @param loginId				a login ID
	 * @param password				a password for login
	 * @param random 				a random string (Base64) for login
	 * @throws NoSuchAlgorithmException
	 */	
	public LoginRequest(final String loginId, final String password, final String random) throws NoSuchAlgorithmException {
		setLoginId(loginId);
		setPassword(password);
		setRandom(random);
	}
	
	/**
	 * Returns a class name
	 * 
	 * @return a class name
	 */
	public String getName() {
        return "ReqLogin";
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
	 * get a login ID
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
	 * get a encoded password
	 * 
	 * @return a encoded password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * set a encoded password
	 * 
	 * @param password		a password to set
	 */
	public void setPassword(final String password) {
		
		this.password = password;
		
		if (!MDBUtils.isExist(password)) {
			throw new IllegalArgumentException("Password is empty.");
		}
	}
	
	/**
	 * get a random string
	 * 
	 * @return a random string
	 */
	public String getRandom() {
		return random;
	}

	/**
	 * set a random string
	 * 
	 * @param random			a random string to set
	 */
	protected void setRandom(final String random) {
		
		this.random = random;
		
		if (!MDBUtils.isExist(random)) {
			throw new IllegalArgumentException("Random is empty.");
		}
	}	

	/**
	 * generating a body
	 */	
	public void writeBody(MDBDataOutputStream out) throws IOException {

		if (!MDBUtils.isExist(getLoginId())) {
			throw new IllegalArgumentException("Login ID is empty.");
		}
		if (!MDBUtils.isExist(getPassword())) {
			throw new IllegalArgumentException("Password is empty.");
		}
		if (!MDBUtils.isExist(getRandom())) {
			throw new IllegalArgumentException("Random is empty.");
		}

		try {
			final String passwordDigest		= HashGenerator.genHashAsStringToBase64(
					ByteArrayUtil.concat(PasswordDecoder.decodePassword(getPassword()), Base64.decodeBase64(getRandom())));
			final byte[] loginPlain			= new StringBuffer().append(getLoginId()).append('$').append(passwordDigest).append('$').toString().getBytes("euc-kr");
			final String loginDigest		= HashGenerator.genHashAsStringToBase64(loginPlain);

			out.write(loginPlain);
			out.writeBytes(loginDigest);
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(StringUtil.null2void(t));
		}		
	}
}
