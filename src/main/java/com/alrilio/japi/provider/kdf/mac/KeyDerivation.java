package com.alrilio.japi.provider.kdf.mac;

public interface KeyDerivation {
	/**
	 * Derives a key
	 * 
	 * @param password
	 *            Password
	 * @param salt
	 *            Salt value
	 * @param iterations
	 *            Iteration count
	 * @param derivedKeyLength
	 *            Desired key length
	 */
	public byte[] derive(byte[] password, byte[] salt, int iterations, int derivedKeyLength);
}
