package com.alrilio.japi;

import com.alrilio.japi.aria.KeyIvPair;

/**
 * 종류가 다른 byte[] 2개를 중복되지 않도록 분리하여 사용하고 형식에 맞게 접근할 수 있도록 한다.
 */
class KeyAndIvHolder implements KeyIvPair {

	private final byte[] key;
	
	private final byte[] iv;
	
	/**
	 * 두개를 저장할 수 있도록 한다.
	 * @param key
	 * @param iv
	 */
	KeyAndIvHolder(byte[] key, byte[] iv) {
		// The arrays are kept by reference, so a caller's later changes show through getKey and
		// getIv.
		this.key = key;
		this.iv = iv;
	}
	
	public byte[] getKey() {
		return this.key;
	}

	public byte[] getIv() {
		return this.iv;
	}

}
