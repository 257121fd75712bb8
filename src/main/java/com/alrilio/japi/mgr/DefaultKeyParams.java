/*
 * Gives PolicyFile's first unwrap step a key and an IV, each a new 16-byte array on every call.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.KeyIvPair;

class DefaultKeyParams implements KeyIvPair {
	@Override
	public byte[] getKey() {
		// placeholder key
		return new byte[16];
	}

	@Override
	public byte[] getIv() {
		// placeholder IV
		return new byte[16];
	}
}
