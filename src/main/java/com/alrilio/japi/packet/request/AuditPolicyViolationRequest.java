package com.alrilio.japi.packet.request;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;

import java.io.IOException;

/**
 * <p>
 * 정책 위반 시 감사 로그를 전송하는 기능을 제공
 * </p>
 *
 */
public class AuditPolicyViolationRequest extends Request {

    //================================================================================
    // Members 
    //================================================================================	
	
    /** a opcode */
	public static final short opcode = packOpcode(15, 0);
	
	/** a policy name */
	private String policyName;
	
	/** a user ID */
	private String userId;

    //================================================================================
    // Methods 
    //================================================================================
	
	/**
	 * constructor
	 */
    public AuditPolicyViolationRequest() {
    }

	/**
	 * constructor
	 * 
	 * @param policyName			a policy name to set
	 * @param userId				a user ID
	 * @param keyInfo				a key info to set
	 */
	public AuditPolicyViolationRequest(final String policyName, final String userId, final KeyIvPair keyInfo) {
		
		setPolicyName(policyName);
		setUserId(userId);
		setKeyInfo(keyInfo);
	}
	
	/**
	 * Returns a class name
	 * 
	 * @return a class name
	 */
	public String getName() {
        return "ReqSendAuditPolicyViolation";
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
	 * get a policy name
	 * 
	 * @return a policy name
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * set a policy name
	 * 
	 * @param policyName	a policy name to set
	 */
	public void setPolicyName(final String policyName) {
		this.policyName = policyName;
	}
	
	/**
	 * get a user ID
	 * 
	 * @return a user ID
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * set a user ID
	 * 
	 * @param userId	a user ID to set
	 */
	public void setUserId(final String userId) {
		this.userId = userId;
	}

	/**
	 * generating a body
	 */
	public void writeBody(MDBDataOutputStream out) throws IOException {

		try {
			// the body is written as euc-kr bytes, not through writeBytes()
			final byte[] planData	= new StringBuffer().append(getPolicyName()).append('$').append(getUserId()).append('$').toString().getBytes("euc-kr");
			final String digest		= HashGenerator.genHashAsStringToBase64(planData);
			
			out.write(planData);
			out.writeBytes(digest);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}	
}
