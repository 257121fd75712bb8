/*
 * Runs a client session with a policy server over one SocketConnection. Calls must go connect,
 * then authenticate, then the request methods. connect stores the server random that authenticate
 * needs. A successful authenticate stores its LoginResponse as the KeyIvPair that the later
 * requests and packet reads use. setServer and setCredentials store settings for
 * connectWithStoredSettings and login. Each request method sends one message and casts the parsed
 * reply to its response type.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.exception.MDBCRespErrorException;
import com.alrilio.japi.packet2.PacketParser;
import com.alrilio.japi.packet.request.AppRoleRequest;
import com.alrilio.japi.packet.request.AuditPolicyViolationRequest;
import com.alrilio.japi.packet.request.ConnectionRequest;
import com.alrilio.japi.packet.request.IpRoleRequest;
import com.alrilio.japi.packet.request.LoginRequest;
import com.alrilio.japi.packet.request.LogoutRequest;
import com.alrilio.japi.packet.request.MacRoleRequest;
import com.alrilio.japi.packet.request.PolicyDataRequest;
import com.alrilio.japi.packet.request.UserRoleRequest;
import com.alrilio.japi.response.AppRoleResponse;
import com.alrilio.japi.response.ConnectionResponse;
import com.alrilio.japi.response.IpRoleResponse;
import com.alrilio.japi.response.LoginResponse;
import com.alrilio.japi.response.LogoutResponse;
import com.alrilio.japi.response.MacRoleResponse;
import com.alrilio.japi.response.PolicyDataResponse;
import com.alrilio.japi.response.SendAuditPolicyViolationResponse;
import com.alrilio.japi.response.UserRoleResponse;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.SocketConnection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ServerSession {

	private SocketConnection connection;
	private String host;
	private int port;
	private int timeout;
	private String loginId;
	private String password;
	private boolean loggedIn;
	/**
	 * Set by connect from a successful ConnectionResponse and null otherwise. authenticate refuses
	 * to run without it.
	 */
	private String serverRandom;
	/**
	 * Holds the LoginResponse of a successful authenticate, or null. It is passed to every
	 * post-login request and packet read.
	 */
	private KeyIvPair cipherParams;
	/**
	 * Read once at construction from policyManager. When true, connect prints a timestamped line
	 * with the host, port and login id.
	 */
	private boolean packetTrace;

	public ServerSession() {
		connection = new SocketConnection();
		loggedIn = false;
		serverRandom = null;
		cipherParams = null;
		packetTrace = policyManager.isPacketTrace();
	}

	/**
	 * Only stores the settings; no socket is opened until connect or connectWithStoredSettings.
	 */
	public ServerSession(ServerInfo serverInfo) {
		this();
		this.setServer(serverInfo.serverIp, serverInfo.serverPort, serverInfo.timeout);
		this.setCredentials(serverInfo.user, serverInfo.password);
	}

	/**
	 * The port must be 1 to 65535. The timeout is stored without checks and applied on the next
	 * connect.
	 */
	public void setServer(String host, int port, int timeout) {
		if (!MDBUtils.isExist(host)) {
			throw new IllegalArgumentException("IP is empty.");
		}
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid socket port - ").append(port).toString());
		}

		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public void setCredentials(String loginId, String password) {
		if (!MDBUtils.isExist(loginId)) {
			throw new IllegalArgumentException("Login ID is empty.");
		}
		if (!MDBUtils.isExist(password)) {
			throw new IllegalArgumentException("Password is empty.");
		}

		this.loginId = loginId;
		this.password = password;
	}

	/**
	 * Relies on setServer and setCredentials having stored the host, port and login id.
	 */
	public void connectWithStoredSettings() throws NoSuchAlgorithmException, IOException, MDBCRespErrorException {
		connect(host, port, loginId);
	}

	/**
	 * The trace line is printed before validation, so it also appears for arguments that are then
	 * rejected.
	 */
	public void connect(String host, int port, String loginId) throws IOException, NoSuchAlgorithmException, MDBCRespErrorException {
		if (packetTrace) {
			System.out.println(new StringBuffer().append(System.currentTimeMillis()).append(" ").append("[Connecting to server] IP=").append(host).append(", port=").append(port).append(", id=").append(loginId).toString());
		}
		if (!MDBUtils.isExist(host)) {
			throw new IllegalArgumentException("IP is empty.");
		}
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid socket port - ").append(port).toString());
		}
		if (!MDBUtils.isExist(loginId)) {
			throw new IllegalArgumentException("Login ID is empty.");
		}

		// Any previous socket is closed first, so reconnecting replaces it. The timeout comes from
		// the field, not from a parameter.
		connection.close();
		connection.setTimeout(timeout);
		connection.connect(host, port);

		ConnectionRequest request = new ConnectionRequest(loginId);
		connection.sendMessage(request);

		ConnectionResponse response = (ConnectionResponse) PacketParser.readPacket(connection);
		// The random is cleared on failure, so a later authenticate cannot reuse a stale one.
		serverRandom = response.isOk() ? response.getRandom() : null;
		if (!response.isOk()) {
			connection.close();
			throw new MDBCRespErrorException(response.getErrno(), response.getErrmsg());
		}
	}

	public void login() throws NoSuchAlgorithmException, IOException, MDBCRespErrorException {
		authenticate(loginId, password);
	}

	/**
	 * Needs a prior successful connect for serverRandom. It returns true or throws and never
	 * returns false.
	 */
	public boolean authenticate(String loginId, String password) throws NoSuchAlgorithmException, IOException, MDBCRespErrorException {
		if (!MDBUtils.isExist(loginId)) {
			throw new IllegalArgumentException("Login ID is empty.");
		}
		if (!MDBUtils.isExist(password)) {
			throw new IllegalArgumentException("Password is empty.");
		}
		if (!MDBUtils.isExist(serverRandom)) {
			throw new IllegalArgumentException("Random is empty.");
		}

		LoginRequest request = new LoginRequest(loginId, password, serverRandom);
		connection.sendMessage(request);

		LoginResponse response = (LoginResponse) PacketParser.readPacket(connection);
		this.loggedIn = response.isOk();
		// Assigned before the failure check, so a rejected login leaves cipherParams null.
		cipherParams = loggedIn ? response : null;
		if (!loggedIn) {
			throw new MDBCRespErrorException(response.getErrno(), response.getErrmsg());
		}
		// Runs only after success. cipherParams refers to this same response object.
		response.decryptSession(request);
		return loggedIn;
	}

	/**
	 * Returns only isOk, so a refused logout does not throw from here.
	 */
	public boolean logout() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		LogoutResponse response = requestLogout();
		return response.isOk();
	}

	/**
	 * Uses cipherParams, which stays null until authenticate succeeds.
	 */
	public LogoutResponse requestLogout() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		LogoutRequest request = new LogoutRequest(cipherParams);
		connection.sendMessage(request);
		return (LogoutResponse) PacketParser.readPacket(connection, cipherParams);
	}

	/**
	 * Same send-then-read pattern as the other requests. The cast throws ClassCastException if the
	 * parser returns a different packet type.
	 */
	public PolicyDataResponse requestPolicyData(String policyName) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		PolicyDataRequest request = new PolicyDataRequest(policyName, cipherParams);
		connection.sendMessage(request);
		return (PolicyDataResponse) PacketParser.readPacket(connection, cipherParams);
	}

	public UserRoleResponse requestUserRole(String policyName) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		UserRoleRequest request = new UserRoleRequest(policyName, cipherParams);
		connection.sendMessage(request);
		return (UserRoleResponse) PacketParser.readPacket(connection, cipherParams);
	}

	public IpRoleResponse requestIpRole(String policyName) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		IpRoleRequest request = new IpRoleRequest(policyName, cipherParams);
		connection.sendMessage(request);
		return (IpRoleResponse) PacketParser.readPacket(connection, cipherParams);
	}

	/**
	 * Unlike the other requests, any Throwable while reading the reply, including errors and a
	 * failed cast, is printed and rethrown as an IOException carrying only its toString text.
	 */
	public SendAuditPolicyViolationResponse sendAuditPolicyViolation(String error, String message) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		AuditPolicyViolationRequest request = new AuditPolicyViolationRequest(error, message, cipherParams);
		connection.sendMessage(request);

		SendAuditPolicyViolationResponse response = null;
		try {
			response = (SendAuditPolicyViolationResponse) PacketParser.readPacket(connection, cipherParams);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		return response;
	}

	public MacRoleResponse requestMacRole(String policyName) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		MacRoleRequest request = new MacRoleRequest(policyName, cipherParams);
		connection.sendMessage(request);
		return (MacRoleResponse) PacketParser.readPacket(connection, cipherParams);
	}

	public AppRoleResponse requestAppRole(String policyName) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		AppRoleRequest request = new AppRoleRequest(policyName, cipherParams);
		connection.sendMessage(request);
		return (AppRoleResponse) PacketParser.readPacket(connection, cipherParams);
	}

	/**
	 * Closes the socket but leaves loggedIn, serverRandom and cipherParams unchanged.
	 */
	public void disconnect() {
		connection.close();
	}
}
