/*
 * Creates, decrypts and parses an encrypted policy file holding one policy header and one key
 * policy. createPolicyFile checks the algorithm and key length and writes twelve length-prefixed
 * strings, ending with a random key and IV. encryptBytes then wraps them in an HMAC packet and
 * encrypts the result with a key pair from deriveCipherKey. On the read side, openPolicy checks
 * the file and decryptToStream decrypts it and verifies the HMAC. readFields then parses the
 * strings in the same order into a Policy and a KeyPolicy. findHeader and findBody hand these
 * objects back only when the policy name matches.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.AriaProviderCipher;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.cipher.KeyPolicy;
import com.alrilio.japi.cipher.Policy;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.ByteArrayUtil;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.KeyDerivation;
import com.alrilio.japi.util.MDBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PolicyFile {
	/**
	 * Wrapped key material. deriveCipherKey decrypts it using parameters taken from seedBytes and
	 * keeps its first 16 bytes.
	 */
	private static final byte[] encryptedKey = Base64.decodeBase64("yP0FLkXcaVUZYZmjQGUtAerACSmXMsa4oK4dR4kRCUk=");
	
	// placeholder key material
	private static final byte[] seedBytes = new byte[32];

	/**
	 * Filled in place by readFields. findHeader and findBody match callers against its policyName.
	 */
	private Policy header;
	private KeyPolicy body;

	public PolicyFile() {
		this(new Policy(), new KeyPolicy());
	}
	
	/**
	 * Null for either part is rejected here, so the find methods can dereference header without
	 * further checks.
	 */
	public PolicyFile(Policy header, KeyPolicy body) {
		if(header == null || body == null) {
			throw new NullPointerException();
		}
		this.header = header;
		this.body = body;
	}
	
	/**
	 * Returns the header only when the name equals header.policyName. A null argument yields null
	 * because equals is called on the stored name.
	 */
	public Policy findHeader(String policyName) {
		if(header.policyName.equals(policyName)) {
			return header;
		}
		return null;
	}
	
	/**
	 * The match is made against the header's policyName, not anything in the body, so it succeeds
	 * under the same name as findHeader.
	 */
	public KeyPolicy findBody(String policyName) {
		if(header.policyName.equals(policyName)) {
			return body;
		}
		return null;
	}
	
	/**
	 * Performs the whole write path: validation, serialisation in the order readFields expects,
	 * then HMAC wrapping and encryption in encryptBytes before the bytes go to disk.
	 */
	public static void createPolicyFile(File policyFileName, String policyName, String keyName, String algorithm, int keyLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		String cipherTransType = "F",
		resultType = "BASE64",
		algoMode = "CBC",
		padding = "PKCS5";
		
		// Written as the text "16" and read back into header.plainTextLength.
		int plainTextLength = 16;
		
		// An algorithm that MDBUtils.isExist does not accept is rejected before toUpperCase is
		// called on it.
		if(!MDBUtils.isExist(algorithm)) {
			throw new IllegalArgumentException("Please specify the target generation algorithm.(ARIA, SEED, AES, LEA)");
		}
		
		String upperAlgorithm = algorithm.toUpperCase();
		String algType;
		// Matching is by substring on the upper-cased name, in this order. For example "aria-cbc"
		// selects ARIA, and a name containing both ARIA and AES resolves to ARIA.
		if(upperAlgorithm.indexOf("ARIA") >= 0) {
			if(keyLength != 16 && keyLength != 24 && keyLength != 32) {
				throw new IllegalArgumentException();
			}

			// The key length in bytes becomes bits in the type name, so keyLength 24 gives
			// "ARIA192".
			algType = new StringBuffer().append("ARIA").append(String.valueOf(keyLength * 8)).toString();
		} else if(upperAlgorithm.indexOf("SEED") >= 0) {
			if(keyLength != 16) {
				throw new IllegalArgumentException();
			}

			// SEED accepts only 16-byte keys, and its type name carries no bit suffix.
			algType = new StringBuffer().append("SEED").toString();
		} else if(upperAlgorithm.indexOf("AES") >= 0) {
			if(keyLength != 16 && keyLength != 24 && keyLength != 32) {
				throw new IllegalArgumentException();
			}

			algType = new StringBuffer().append("AES").append(String.valueOf(keyLength * 8)).toString();
		} else if(upperAlgorithm.indexOf("LEA") >= 0) {
			if(keyLength != 16 && keyLength != 24 && keyLength != 32) {
				throw new IllegalArgumentException();
			}

			algType = new StringBuffer().append("LEA").append(String.valueOf(keyLength * 8)).toString();
		} else {
			// A name that contains none of the four algorithm names is reported in its upper-cased
			// form.
			throw new NotSupportedException(upperAlgorithm);
		}

		
		PolicyOutputStream pos = new PolicyOutputStream();

		// The version tag must stay first, because readFields reads it first and rejects anything
		// but "1.0.0".
		pos.writeString("1.0.0");
		pos.writeString(policyName);
		pos.writeString(keyName);
		pos.writeString(cipherTransType);
		pos.writeString(String.valueOf(plainTextLength));
		pos.writeString(resultType);
		pos.writeString(algType);
		// The key length is stored as decimal text, for example "32", and parsed back with
		// Integer.valueOf.
		pos.writeString(String.valueOf(keyLength));
		pos.writeString(algoMode);
		pos.writeString(padding);
		
		
		SecureRandom secureRandom = MDBUtils.newSecureRandom();
		// Key bytes come from the SecureRandom seed generator and are stored Base64-encoded.
		// readFields converts them to hex.
		byte[] key = secureRandom.generateSeed(keyLength);
		pos.writeString(new String(Base64.encodeBase64(key)));
		
		// The IV is generated with keyLength bytes, so a 32-byte key yields a 32-byte IV.
		byte[] iv = secureRandom.generateSeed(keyLength);
		pos.writeString(new String(Base64.encodeBase64(iv)));

		// Input longer than 4096 bytes is rejected with IOException inside encryptBytes.
		byte[] packet = encryptBytes(pos.toByteArray());
		writeBytes(policyFileName, packet);
	}
	
	/**
	 * Decrypts and verifies SOLLEDEX_POLICY.dat in the directory given by policyManager. It then
	 * loads its fields into this instance's header and body, replacing their values.
	 */
	public void savePolicy() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		String baseDir = policyManager.getBaseDirPath();
		File policyFile = new File(baseDir, "SOLLEDEX_POLICY.dat");
		PolicyInputStream pis = openPolicy(policyFile);
		readFields(pis, header, body);
	}
	
	/**
	 * Creates or overwrites the file and closes the stream in finally, even when write throws.
	 */
	protected static void writeBytes(File file, byte[] data) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Fields are read in exactly the order createPolicyFile writes them, so any change on one side
	 * must be mirrored on the other.
	 */
	protected static void readFields(PolicyInputStream pis, Policy header, KeyPolicy body) throws IOException {
		String version = pis.readString();
		if("1.0.0".equals(version)) {
			header.policyName = pis.readString();
			// One stored string feeds both header.keyName and body.name.
			header.keyName = body.name = pis.readString();
			header.encryptionType = pis.readString();
			// Non-numeric text here raises NumberFormatException rather than IOException.
			header.plainTextLength = Integer.valueOf(pis.readString());
			header.resultType = pis.readString();

			body.algorithm = pis.readString();
			body.keyLength = Integer.valueOf(pis.readString());
			body.algorithmMode = pis.readString();
			body.padding = pis.readString();
			
			String key = pis.readString();
			byte[] keyBytes = Base64.decodeBase64(key);
			// The key and IV are held as hex text. For example, Base64 "AAE=" decodes to bytes 00
			// 01 and becomes "0001".
			body.key = HexCodec.toHexString(keyBytes);
			
			String Iv = pis.readString();
			byte[] IvBytes = Base64.decodeBase64(Iv);
			body.iv = HexCodec.toHexString(IvBytes);
			
			// Upper-casing before the substring checks makes them case-insensitive, so a stored
			// "aria256" becomes "ARIA256" and then "ARIA".
			body.algorithm = body.algorithm.toUpperCase();
			body.algorithmMode = body.algorithmMode.toUpperCase();
			body.padding = body.padding.toUpperCase();
			
			// The bit suffix is dropped so that body.algorithm holds only the family name. A name
			// matching none of the four stays upper-cased as read.
			if(body.algorithm.indexOf("ARIA") >= 0) {
				body.algorithm = "ARIA";
			} else if(body.algorithm.indexOf("SEED") >= 0) {
				body.algorithm = "SEED";
			} else if(body.algorithm.indexOf("AES") >= 0) {
				body.algorithm = "AES";
			} else if(body.algorithm.indexOf("LEA") >= 0) {
				body.algorithm = "LEA";
			}
		} else {
			throw new NotSupportedException(new StringBuffer("The version does not support. - ").append(version).toString());
		}
	}
	
	protected static PolicyInputStream openPolicy(File file) throws FileNotFoundException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		if(!file.exists()) {
			throw new FileNotFoundException(new StringBuffer("File not found - ").append(file.getCanonicalPath()).toString());
		}
		// Only readable regular files of 160 to 4096 bytes inclusive pass. The upper bound matches
		// the limit in decryptToStream.
		if(!file.isFile() || !file.canRead() || file.length() > 4096L || file.length() < 160L) {
			throw new IOException(new StringBuffer("Invalid file - ").append(file.getCanonicalPath()).toString());
		}
		
		byte[] data = readFileBytes(file);
		return decryptToStream(data);
	}
	
	/**
	 * The buffer is sized from file.length() and filled by a single read call. The int cast stays
	 * in range because openPolicy caps the length at 4096.
	 */
	protected static byte[] readFileBytes(File file) throws IOException {
		long fileLen = file.length();
		byte[] data = new byte[(int)fileLen];

		FileInputStream fis = new FileInputStream(file);
		try {
			fis.read(data);
		} finally {
			fis.close();
		}
		return data;
	}
	
	/**
	 * Returns a stream already positioned past the length field and the HMAC, at the first body
	 * string.
	 */
	protected static PolicyInputStream decryptToStream(byte[] encBytes) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		if(encBytes == null) {
			throw new NullPointerException();
		}
		if(encBytes.length > 4096) {
			throw new IOException();
		}
		
		KeyIvPair cipherParam = deriveCipherKey();
		CipherEngine aria = AriaProviderCipher.createDefault();
		aria.setParams(cipherParam);

		byte[] policyBytes = aria.decrypt(encBytes);
		PolicyInputStream pis = new PolicyInputStream(policyBytes);
		// availableSize caps the packet length stored in the decrypted data at the decrypted size
		// itself.
		pis.readVerifiedBody(policyBytes.length, 4096, cipherParam);
		return pis;
	}
	
	/**
	 * Inverse of decryptToStream: wrapPacket prepends the length and the HMAC, and then the whole
	 * packet is encrypted.
	 */
	protected static byte[] encryptBytes(byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		if(data == null) {
			throw new NullPointerException();
		}
		if(data.length > 4096) {
			throw new IOException();
		}
		
		KeyIvPair cipherParam = deriveCipherKey();
		CipherEngine aria = AriaProviderCipher.createDefault();
		aria.setParams(cipherParam);

		byte[] outDataBuf = PolicyInputStream.wrapPacket(data, cipherParam);
		return aria.encrypt(outDataBuf);
	}
	
	// Unwraps the policy file key from the built-in key material in two decryption steps.
	private static KeyIvPair deriveCipherKey() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		// First step: decrypt seedBytes with DefaultKeyParams.
		byte[] decData = encryptWithDefaultKey(seedBytes);
		
		// The first 16 bytes of that result go to KeyParams, which returns them from getIv.
		byte[] key = ByteArrayUtil.copyRange(decData, 0, 16);
		CipherEngine aria = AriaProviderCipher.createDefault();
		aria.setParams(new KeyParams(key));

		// Second step: decrypt encryptedKey and keep its first 16 bytes as the input to
		// KeyDerivation.deriveKeys.
		byte[] encKey = aria.decrypt(encryptedKey);
		byte[] realKey = ByteArrayUtil.copyRange(encKey, 0, 16);
		return KeyDerivation.deriveKeys(realKey);
	}
	
	/**
	 * Decrypts its argument with a fresh engine set to DefaultKeyParams. Only deriveCipherKey
	 * calls it.
	 */
	private static byte[] encryptWithDefaultKey(byte[] encData) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		CipherEngine aria = AriaProviderCipher.createDefault();
		aria.setParams(new DefaultKeyParams());
		return aria.decrypt(encData);
	}
}
