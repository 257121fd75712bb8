/*
 * Keyed pseudo-random function: set a key, then map messages to fixed-length outputs.
 */
package com.alrilio.japi.provider.kdf.mac;

public interface Prf {
	public void init(byte[] key);

	public byte[] doFinal(byte[] msg);

	public int getMacLength();
}
