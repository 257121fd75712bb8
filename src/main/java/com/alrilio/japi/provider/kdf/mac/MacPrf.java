/*
 * Adapts a JCA Mac to the Prf interface: the constructor looks the algorithm up, init keys it, and
 * doFinal returns one MAC of a message. init must come before doFinal, and since a Mac holds
 * state, one instance should not be shared across threads.
 */
package com.alrilio.japi.provider.kdf.mac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacPrf implements Prf {

	protected Mac mac;
	protected int macLength;
	protected String algorithm;

	public MacPrf(String algorithm) {
		this.algorithm = algorithm;

		try {
			// An unknown algorithm name surfaces as an unchecked RuntimeException rather than a
			// checked exception.
			mac = Mac.getInstance(algorithm);
			macLength = mac.getMacLength();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] doFinal(byte[] message) {
		// Mac.doFinal resets the Mac afterwards, so repeated calls reuse the same key without
		// another init.
		return mac.doFinal(message);
	}

	public int getMacLength() {
		return macLength;
	}

	public void init(byte[] key) {
		try {
			// The key bytes are labelled with the MAC algorithm name itself.
			mac.init(new SecretKeySpec(key, algorithm));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
}
