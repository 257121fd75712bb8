package com.alrilio.japi.packet2;

import com.alrilio.japi.aria.AriaProviderCipher;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.exception.UnknownOpCodeException;
import com.alrilio.japi.io.MDBDataInputStream;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.response.AppRoleResponse;
import com.alrilio.japi.response.ConnectionResponse;
import com.alrilio.japi.response.IpRoleResponse;
import com.alrilio.japi.response.LoginResponse;
import com.alrilio.japi.response.LogoutResponse;
import com.alrilio.japi.response.MacRoleResponse;
import com.alrilio.japi.response.PolicyDataResponse;
import com.alrilio.japi.response.SendAuditPolicyViolationResponse;
import com.alrilio.japi.response.UserRoleResponse;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.SocketConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <p>
 * 특정 구분자에 따라 packet을 분리하여 객체에 대입함으로 연산 가능한 Object로 변환
 * </p>
 *
 */
public class PacketParser {

    //================================================================================
    // Members 
    //================================================================================	
    
	private static boolean packetTrace = policyManager.isPacketTrace();	

    //================================================================================
    // Methods 
    //================================================================================

    /**
	 * get a packet
	 * 
	 * @param socket			a socket object
	 * @return a packet include a direction, opcode and body
	 * @throws IOException
	 */
	public static Packet readPacket(final SocketConnection socket) throws IOException {
		
	    if (!MDBUtils.isExist(socket)) {
	        throw new NullPointerException("Socket Object is empty.");
	    }

	    return readPacket(socket.getInputStream());
	}
	
	/**
	 * get a packet
	 * 
	 * @param in			a inputStream
	 * @return a packet include a direction, opcode and body
	 * @throws IOException
	 */
	public static Packet readPacket(final InputStream in) throws IOException {
	    
		if (MDBUtils.isExist(in)) {
			return readPacket(new MDBDataInputStream(in));
		} 
		throw new NullPointerException("InputStream is empty.");
	}
	
	/**
	 * get a packet
	 * 
	 * @param socket			a socket object
	 * @param keyInfo			a key info to decrypt the byte array
	 * @return a packet include a direction, opcode and body.
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalStateException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static Packet readPacket(final SocketConnection socket, final KeyIvPair keyInfo) throws InvalidKeyException, 
		NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
		InvalidAlgorithmParameterException, IllegalStateException, 
		IllegalBlockSizeException, BadPaddingException, IOException {
	
		return readPacket(readDecryptedBytes(socket, keyInfo)); // readDecryptedBytes에서 throw
	}
	
	/**
	 * get a packet
	 * 
	 * @param b			decrypted raw byte array.
	 * @return a packet include a direction, opcode and body
	 * @throws IOException
	 */
	public static Packet readPacket(final byte[] b) throws IOException {
		
		if (MDBUtils.isExist(b)) {
			return readPacket(new MDBDataInputStream(new ByteArrayInputStream(b)), b.length);
		}
		throw new NullPointerException("byte array is empty.");
	}

	/**
	 * get a packet from the inputStream as a MDBDataInputStream
	 * 
	 * @param in			a inputStream
	 * @return a packet include a direction, opcode and body
	 * @throws IOException
	 */
    public static Packet readPacket(final MDBDataInputStream in) throws IOException {
    	
        if (!MDBUtils.isExist(in)) {
            throw new NullPointerException("InputStream is empty.");
        }
        
		return readPacket(in, in.readInt());
    }

    /**
     * get a packet from the inputStream as a MDBDataInputStream
     * 
     * @param in
     * 			a inputStream
     * @param packetLength
     * 			a length of the opcode and the packet data
     * @return a packet include a direction, opcode and body
     * @throws IOException
     */
    public static Packet readPacket(final MDBDataInputStream in, final int packetLength) throws IOException {
    	
    	Packet packet = null;
        
        if (!MDBUtils.isExist(in)) {
            throw new NullPointerException("InputStream is empty.");
        }
        
		if (packetLength < 2) {
			throw new IOException("Invalid packet length - " + packetLength);
		}

		final short opcode		= in.readShort();
		final byte packetData[]	= in.read(packetLength - 2);

		if (ConnectionResponse.typeCode == opcode) {
			packet = new ConnectionResponse(packetData);
		}
		else if (LoginResponse.typeCode == opcode) {
			packet = new LoginResponse(packetData);
        }
        else if (PolicyDataResponse.typeCode == opcode) {
			packet = new PolicyDataResponse(packetData);
        }
        else if (UserRoleResponse.typeCode == opcode) {
			packet = new UserRoleResponse(packetData);
        }
        else if (MacRoleResponse.typeCode == opcode) {
			packet = new MacRoleResponse(packetData);
        }
        else if (IpRoleResponse.typeCode == opcode) {
			packet = new IpRoleResponse(packetData);
		}
        else if (AppRoleResponse.typeCode == opcode) {
			packet = new AppRoleResponse(packetData);
		}
        else if (LogoutResponse.typeCode == opcode) {
			packet = new LogoutResponse(packetData);
        }
        else if (SendAuditPolicyViolationResponse.typeCode == opcode) {
			packet = new SendAuditPolicyViolationResponse(packetData);
        }
        else {
            throw new UnknownOpCodeException("Command unknown code - 0x" + HexCodec.toHex(opcode));
        }
        
    	if(packetTrace) {
    		System.out.println(new StringBuffer()
				.append(System.currentTimeMillis())
				.append(" ")      
				.append("[").append(packet.getName()).append("] ")
				.append("opcode=[").append(packet.getOpcodeHex())
				.append("]").append(", Message=[").append(new String(packetData))
				.append("]"));
    	}
 
        return packet;
    }	
	
	/**
	 * get encrypted raw data
	 * 
	 * @param socket			a socket object
	 * @return a encrypted raw data
	 * @throws IOException
	 */
	public static byte[] readRawBytes(final SocketConnection socket) throws IOException {
	
	    if (!MDBUtils.isExist(socket)) {
	        throw new NullPointerException("Socket Object is empty.");
	    }

	    return (new MDBDataInputStream(socket.getInputStream())).readBytes(); // getInputStream에서 throw
	}

	/**
	 * get the decrypted raw data
	 * 
	 * @param socket			a socket object
	 * @param keyInfo			a key info to decrypt the byte array
	 * @return a decrypted raw data
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalStateException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static byte[] readDecryptedBytes(final SocketConnection socket, KeyIvPair keyInfo) throws InvalidKeyException, 
		NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, 
		InvalidAlgorithmParameterException, IllegalStateException, 
		IllegalBlockSizeException, BadPaddingException, IOException {

		if (!MDBUtils.isExist(socket)) {
			throw new NullPointerException("Socket Object is empty.");
		}

		if (!MDBUtils.isExist(keyInfo)) {
			throw new NullPointerException("KeyInfo Object is empty.");
		}
		
		final CipherEngine cipher = AriaProviderCipher.createDefault();
		cipher.setParams(keyInfo);
		
		return cipher.decrypt(readRawBytes(socket));
	}
}
