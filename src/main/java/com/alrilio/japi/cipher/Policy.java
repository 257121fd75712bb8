/*
 * Plain holder tying a policy name to a key name, an encryption type, a plain-text length and a
 * result type.
 */
package com.alrilio.japi.cipher;

public class Policy {
	public String policyName = "";
	public String keyName = "";
	public String encryptionType = "";
	public int plainTextLength = 0;
	public String resultType = "";

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("tbPolicy [NAME=");
		buf.append(policyName);
		buf.append(", KEY_NAME=");
		buf.append(keyName);
		buf.append(", ENC_TYPE=");
		buf.append(encryptionType);
		buf.append(", PLAIN_TEXT_LEN=");
		buf.append(plainTextLength);
		buf.append(", RESULT_TYPE=");
		buf.append(resultType);
		buf.append("]");
		return buf.toString();
	}
}
