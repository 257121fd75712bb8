package com.alrilio.japi.cipher;

import com.alrilio.japi.packet2.Credentials;

/**
 * Server connection settings whose user and password also serve as the Credentials login pair.
 */
public class ServerInfo implements Credentials {
	public String serverIp = "";
	/**
	 * Defaults: port 51001 and timeout 6000, used whenever a caller does not set them.
	 */
	public int serverPort = 51001;
	public String user = "";
	public String password = "";
	public int timeout = 6000;

	public String getLoginId() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Leaves the password out of the text.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("serverInfo [mdbSvrIP=");
		buf.append(serverIp);
		buf.append(", mdbSvrPort=");
		buf.append(serverPort);
		buf.append(", tmout=");
		buf.append(timeout);
		buf.append(", user=");
		buf.append(user);
		buf.append("]");
		return buf.toString();
	}
}
