package com.alrilio.japi.packet.request;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 정책 이름을 서버로 전송하여 MAC Role 정책 데이터를 요청하는
 * 기능을 제공
 * </p>
 *
 */
public class MacRoleRequest extends Request {

    //================================================================================
    // Members 
    //================================================================================
	
	/** a opcode */
	public static final short opcode = packOpcode(16, 1);
	
	/** a policy name */
	private String policyName;
	
    //================================================================================
    // Methods 
    //================================================================================
	
	/**
	 * constructor
	 */
    public MacRoleRequest() {
    }
	
	/**
	 * constructor
	 * 
	 * @param policyName			a policy name to set
	 * @param keyInfo				a key info to set
	 * @throws NoSuchAlgorithmException
	 */
	public MacRoleRequest(final String policyName, final KeyIvPair keyInfo) throws NoSuchAlgorithmException {
		
		setPolicyName(policyName);
		setKeyInfo(keyInfo);
	}
	
	/**
	 * Returns a class name
	 * 
	 * @return a class name
	 */
	public String getName() {
        return "ReqMacRole";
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
	 * Returns a policy name
	 * 
	 * @return a policy name
	 */
    public String getPolicyName(){
    	return policyName;
    }
    
	/**
	 * set a policy name
	 * 
	 * @param policyName			a policy name to set
	 */
    public void setPolicyName(final String policyName){
        this.policyName = policyName;
        
		if (!MDBUtils.isExist(policyName)) {
			throw new IllegalArgumentException("Policy Name is empty.");
		}        
    }

	/**
	 * generating a body
	 */    
    public void writeBody(MDBDataOutputStream out) throws IOException {
        
        if (!MDBUtils.isExist(getPolicyName())) {
            throw new IllegalArgumentException("Policy Name is empty.");
        }
        
        try {
        	final byte[] policyDigestPlain = new StringBuffer().append(getPolicyName()).append('$').toString().getBytes("euc-kr");
        	final String policyDigest = HashGenerator.genHashAsStringToBase64(policyDigestPlain);
        	
        	out.write(policyDigestPlain);
        	out.writeBytes(policyDigest);
        } catch (IOException ioe) {
        	throw ioe;
        } catch (Exception e) {
        	throw new IOException(e.getMessage());
        }
    }
}
