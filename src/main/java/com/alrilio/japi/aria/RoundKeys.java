package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.RoundKeyProvider;

class RoundKeys implements RoundKeyProvider {
	final AriaEngine engine;
	private final int[] roundKeys;

	RoundKeys(AriaEngine engine, final int[] roundKeys) {
		this.engine = engine;
		this.roundKeys = roundKeys;
	}

	public int[] getRoundKeys() {
		return roundKeys;
	}
}
