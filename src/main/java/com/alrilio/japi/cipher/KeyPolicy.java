/*
 * Plain holder for one key's policy row: algorithm, length, padding, mode, key and IV text, and
 * validity dates, all public and defaulting to empty, zero or null.
 */
package com.alrilio.japi.cipher;

import java.util.Date;

public class KeyPolicy {
	public String name = "";
	public String algorithm = "";
	public int keyLength = 0;
	public String padding = "";
	public String algorithmMode = "";
	public String key = "";
	public String iv = "";
	public Date validDate = null;
	public Date expiredDate = null;

	/**
	 * Prints every field, including the key and IV strings as stored; unset dates appear as null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("tbKeyPolicy [NAME=");
		buf.append(name);
		buf.append(", ALGORITHM=");
		buf.append(algorithm);
		buf.append(", LENGTH=");
		buf.append(keyLength);
		buf.append(", PADDING=");
		buf.append(padding);
		buf.append(", ALGOMODE=");
		buf.append(algorithmMode);
		buf.append(", KEY=");
		buf.append(key);
		buf.append(", IV=");
		buf.append(iv);
		buf.append(", VALID_DATE=");
		buf.append(validDate);
		buf.append(", EXPIRED_DATE=");
		buf.append(expiredDate);
		buf.append("]");
		return buf.toString();
	}
}
