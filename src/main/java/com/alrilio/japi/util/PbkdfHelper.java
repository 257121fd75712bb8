package com.alrilio.japi.util;

import com.alrilio.japi.provider.SecurityProviders;
import com.alrilio.japi.provider.kdf.mac.CounterModeKdf;
import com.alrilio.japi.provider.kdf.mac.KeyDerivation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * <p>
 * PBKDF Helper.
 * 
 */
public class PbkdfHelper {
	public static final String charsetName = utf8Charset().name();
	private final KeyDerivation mac;

	protected PbkdfHelper(String algorithm) {
		this.mac = new CounterModeKdf(algorithm);
	}

	/**
	 * @return UTF-8 character set.
	 */
	public static Charset utf8Charset() {
		return Charset.forName("utf-8");
	}
	
	/** Creates an <code>PbkdfHelper</code> for given MAC algorithm name.
	 * @param algorithm name
	 * @return instance of <code>PbkdfHelper</code>
	 */
	public static PbkdfHelper forAlgorithm(String algorithm) {
		return new PbkdfHelper(algorithm);
	}
	
	/** Creates an <code>PbkdfHelper</code> for SHA256 as MAC algorithm.
	 * @return instance of <code>PbkdfHelper</code>
	 */
	public static PbkdfHelper hmacSha256() {
		return forAlgorithm("HmacSHA256");
	}

	/**
	 * <p>
	 * Derives a key with the configured MAC algorithm.
	 * 
	 * @param password
	 *            Password.
	 * @param salt
	 *            Salt.
	 * @param iteration
	 *            Iterations.
	 * @param dkLen
	 *            Derived key length.
	 */
	protected byte[] derive(byte[] password, byte[] salt, int iteration, int dkLen) {
		return mac.derive(password, salt, iteration, dkLen);
	}
	
	/**
	 * @return Generated key.
	 */
	public static byte[] generateKey(SecretKeyFactory kf, char[] password, byte[] salt, int iteration, int keyLen) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, iteration, keyLen);
		SecretKey key = kf.generateSecret(keySpec);
		return key.getEncoded();
	}
	
	/**
	 * @return Generated key.
	 */
	public static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt, int iteration, int keyLen) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException {
		// falls back to the built-in derivation when no provider offers PBKDF2
		String kfa = "SecretKeyFactory.PBKDF2With"+algorithm;
		Provider provider = SecurityProviders.getProvider(kfa);
		
		if (provider == null) {
			return hmacSha256().derive(password, salt, iteration, keyLen);
		}
		
		SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2With"+algorithm, provider.getName());
		return generateKey(kf, utf8Charset().decode(ByteBuffer.wrap(password)).toString().toCharArray(), salt, iteration, keyLen*8);
	}

}
