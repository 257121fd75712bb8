/*
 * Plain mutable holder whose defaults are already in place: empty strings, false flags, utf-8
 * encoding, checkSquareBracket 1.
 */
package com.alrilio.japi.cipher;

import java.util.ArrayList;

/**
 * Settings read from SolleDex.conf by PolicyFileReader.loadServerConfig. howToGetPolicy 0 means
 * the file has not been loaded yet.
 */
public class PolicyConfig {
	public int howToGetPolicy = 0;
	public String logProperties = "";
	public String integratedFileName = "";
	public String policyFileName = "";
	public String keyPolicyFileName = "";
	public String appAPFileName = "";
	public String ipAPFileName = "";
	public String userAPFileName = "";
	public String licensePath = "";
	public String peculiarMode = "";
	public String encoding = "utf-8";
	public boolean retOrig = false;
	public boolean allowNullValues = false;
	public boolean statisticsAll = false;
	public boolean packetTrace = false;
	public boolean ignoreAccess = false;
	public int checkSquareBracket = 1;
	public int serverCount = 0;
	/**
	 * Raw list; serverCount is a separate field and is not derived from this list's size.
	 */
	public ArrayList serverList = new ArrayList();
}
