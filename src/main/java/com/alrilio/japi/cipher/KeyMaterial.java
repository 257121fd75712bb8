/*
 * Read-only KeyIvPair view onto a CipherContext that copies nothing: getKey returns the context's
 * IV bytes and getIv returns its key bytes, read live on each call.
 */
package com.alrilio.japi.cipher;

import com.alrilio.japi.aria.KeyIvPair;

class KeyMaterial implements KeyIvPair {
	
	final CipherContext owner;
	
	KeyMaterial(CipherContext value) {
		this.owner = value;
	}

	public byte[] getKey() {
		return this.owner.iv.getIV();
	}

	public byte[] getIv() {
		return CipherContext.keyOf(this.owner);
	}

}
