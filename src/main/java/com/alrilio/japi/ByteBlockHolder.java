package com.alrilio.japi;

import com.alrilio.japi.aria.KeyIvPair;

/**
 * 종류가 다른 byte[] 2개를 중복되지 않도록 분리하여 사용하고 형식에 맞게 접근할 수 있도록 한다.
 */
class ByteBlockHolder implements KeyIvPair {

	private final byte[] input;
	
	private final byte[] ivin;
	
	/**
	 * 두개를 저장할 수 있도록 한다.
	 * @param input
	 * @param ivin
	 */
	ByteBlockHolder(byte[] input, byte[] ivin) {
		this.input = input;
		this.ivin = ivin;
	}
	
	/**
	 * input fills the KeyIvPair key slot, and ivin fills the iv slot, whatever they hold.
	 */
	public byte[] getKey() {
		return this.input;
	}

	public byte[] getIv() {
		return this.ivin;
	}

}
