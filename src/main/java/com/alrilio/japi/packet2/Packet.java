package com.alrilio.japi.packet2;

import com.alrilio.japi.packet.request.ConnectionRequest;
import com.alrilio.japi.packet.request.LoginRequest;
import com.alrilio.japi.aria.AriaProviderCipher;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.response.ConnectionResponse;
import com.alrilio.japi.response.LoginResponse;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 패킷에 대한 정보를 Request에게 제공
 * </p>
 *
 */
public abstract class Packet {

	private short opcode = 0x0000;
	
	private KeyIvPair keyInfo = null;

	private static boolean packetTrace = policyManager.isPacketTrace();
	
	//================================================================================
	// Methods
	//================================================================================
    
	/**
	 * Combine two bytes to a short
	 * 
	 * @param b1	a first byte to combine
	 * @param b2	a second byte to combine
	 * @return a short combined from two byte
	 */
	public static short packOpcode(final int b1, final int b2) {
        return (short)(((b1 & 0xff) << 8) | ((b2 & 0xff)));
    }
	
	/**
	 * get a opcode
	 * 
	 * @return the opcode
	 */
    public short getOpcode() {
		return opcode;
    }
	
	/**
	 * get a opcode hex
	 * 
	 * @return the opcode hex
	 */
	public String getOpcodeHex() {
		return new StringBuffer("0x").append(HexCodec.toHex(getOpcode())).toString();
	}
    
	/**
	 * set a key info
	 * 
	 * @param keyInfo	a key info to set
	 */
	public void setKeyInfo(KeyIvPair keyInfo) {
		
		this.keyInfo = keyInfo;
		
		if (!MDBUtils.isExist(keyInfo)) {
			throw new NullPointerException("KeyInfo Object is empty.");
		}
	}
	
	/**
	 * key info가 유효한지 검증하기 위한 method
	 * 
	 * @return true if the key info is valid  
	 */
	protected boolean isKeyInfoValid() {
		return (MDBUtils.isExist(keyInfo) &&
				MDBUtils.isExist(keyInfo.getKey()) &&
				MDBUtils.isExist(keyInfo.getIv())) ? true: false;
	}

	/**
	 * packet의 내용을 검증하기 위한 method
	 * 
	 * @param msgs	a message to verify
	 * @throws IOException
	 */
	protected void verifyHash(final String[] msgs) throws IOException {
		
		if (!MDBUtils.isExist(msgs)) {
			throw new NullPointerException("Verification failed with empty packet.");
		}
		
		try {
			final int len = msgs.length - 1;
			final StringBuffer digestPlain = new StringBuffer();
			
			for (int i = 0; i < len; i++) {
				digestPlain.append(msgs[i]).append('$');
			}
			
			final String digest0	= msgs[len];
			final String digest1	= HashGenerator.genHashAsStringToBase64(digestPlain.toString().getBytes("euc-kr"));
			
			if (!digest0.equals(digest1)) {
				throw new IOException("hash data does not match[" + digest0 + " != " + digest1 + "]");
			}			
		} catch (IOException ioe) {
			throw ioe;
		} catch (NoSuchAlgorithmException nsae) {
			throw new IOException(nsae.getMessage());
		}
	}
	
	/**
	 * set a encrypted body
	 * 
	 * @param keyInfo			a key info to use for generating message
	 * @param plain				a original message to set body
	 * @return a encrypted message
	 * @throws IOException
	 */
	protected MDBDataOutputStream encryptBody(KeyIvPair keyInfo, final byte[] plain) throws IOException {
		
		final MDBDataOutputStream encryptedPlain = new MDBDataOutputStream();
		
		if (MDBUtils.isExist(keyInfo)) {
		
			try {
				final CipherEngine cipher = AriaProviderCipher.createDefault();
				
				cipher.setParams(keyInfo);
				encryptedPlain.write(cipher.encrypt(plain));
			} catch (Throwable t) {
				throw new IOException("" + StringUtil.null2void(t) + " - " + toString());
			}
		}
		else {
			encryptedPlain.write(plain);
		}
		
		return encryptedPlain;
	}

	/**
	 * packet을 만들기 위한 method
	 * 
	 * @return a packet 
	 * @throws IOException
	 */
	public MDBDataOutputStream toPacket() throws IOException {

		MDBDataOutputStream packet = new MDBDataOutputStream();
		
		//
		// on process flow of generating packet
		//		1. make a initial plain data with opcode and body. (not encoded)
		// 		2. if possible encrypt a plain data and insert it into packet.
		// 
		
		//
		// 1. make a initial plain data without encryption
		//			[2byte(opcode)] + raw_body + [1byte(delimiter - $)]
		//
		
		packet.writeShort(getOpcode());		// 1.1 write a opcode to packet
		writeBody(packet);					// 1.2 write a body to packet
		packet.write(0x24);					// 1.3 write a delimiter ($)

		if (packetTrace) {
			final byte[] logMsg = packet.toByteArray();
			System.out.println( new StringBuffer()
					.append(System.currentTimeMillis())
					.append(" ")
					.append("[").append(getName()).append("] ")
					.append("opcode=[").append(getOpcodeHex())
					.append("]").append(", Message=[").append((logMsg.length < 2) ? new String(logMsg) : new String(logMsg, 2, logMsg.length - 2))
					.append("]"));
		}
		
		//
		// 2. if possible encrypt a plain data and insert it into packet.
		//			encrypted(opcode + raw_body + [1byte(delimiter - $)])
		//
				
		if (!(this instanceof ConnectionRequest) && !(this instanceof ConnectionResponse)
			&& (!(this instanceof LoginRequest)) && (!(this instanceof LoginResponse)))
		{
			if (isKeyInfoValid()) { 						// 2.1 검증
				packet = encryptBody(keyInfo, packet.toByteArray());
			} else {
				throw new IOException("Failed to generator message - " + toString());
			}
		}
		
		return new MDBDataOutputStream(packet);
	}

	/**
	 * generating a body
	 * 
	 * @param packet		a packet to write
	 * @throws IOException
	 */
	public abstract void writeBody(MDBDataOutputStream packet) throws IOException;
	
	/**
	 * get a name of the packet type
	 * 
	 * @return a packet type name
	 */
	public abstract String getName();
	
	/**
	 * Returns a string representation of the object
	 * 
	 * @return a string representation of the object
	 */
	public String toString() {
		
		if (MDBUtils.isExist(keyInfo)) {
			try {
				final String ivBase64	= MDBUtils.isExist(keyInfo.getKey()) ? Base64.encodeBase64StringUnChunked(keyInfo.getKey()) : "";
				// the key itself is masked so it does not end up in messages
				final String keyMask	= MDBUtils.isExist(keyInfo.getIv()) ? "****" : "";
                
				return new StringBuffer()
						.append("[").append(getClass().getName()).append("] ")
						.append("opcode=").append(getOpcodeHex())
						.append(",iv=").append(ivBase64)
						.append(",key=").append(keyMask).toString();
			}
			catch (Exception e) {
				return StringUtil.null2void(e);
			}
		}

		return new StringBuffer()
				.append("[").append(getClass().getName()).append("] ")
				.append("opcode=").append(getOpcodeHex()).toString();
	}
}
