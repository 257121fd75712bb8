package com.alrilio.japi.packet2;

/**
 * <p>
 * The contract which provides login information 
 * </p>
 *
 */
public interface Credentials {
    
    /**
     * get a login id for a login
     * 
     * @return the id
     */
    public String getLoginId();
    
    /**
     * get a password for a login
     * 
     * @return the password
     */
    public String getPassword();
	
}
