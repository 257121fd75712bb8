/*
 * Gives PolicyFile's second unwrap step its parameters: getIv returns the array passed in, while
 * getKey returns a new 16-byte array.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.KeyIvPair;

class KeyParams implements KeyIvPair {
	private final byte[] key;

	KeyParams(byte[] key) {
		this.key = key;
	}

	@Override
	public byte[] getKey() {
		// placeholder key
		return new byte[16];
	}

	@Override
	public byte[] getIv() {
		return this.key;
	}
}
