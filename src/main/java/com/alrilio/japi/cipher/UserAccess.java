package com.alrilio.japi.cipher;

/**
 * One user's access rule for a policy. encryptPermission "F" refuses encryption;
 * decryptPermission "E" refuses, "C" returns the ciphertext, "M" returns the mask made from
 * maskValue. Dates are yyyyMMdd; permitWeek has 7 letters from Sunday, 'F' blocks that day.
 */
public class UserAccess {
	public String policyName;
	public String userName;
	public String encryptPermission;
	public String decryptPermission;
	public String maskValue;
	public String validFromDate;
	public String validToDate;
	public String validFromTime;
	public String validToTime;
	public String permitWeek;
}
