/*
 * Holds a round-key array alongside a LeaEngine and hands that same array to RoundKeyProvider
 * callers.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.RoundKeyProvider;

class RoundKeys implements RoundKeyProvider {
	final LeaEngine engine;
	private final int[] roundKeys;

	RoundKeys(LeaEngine engine, final int[] roundKeys) {
		this.engine = engine;
		this.roundKeys = roundKeys;
	}

	public int[] getRoundKeys() {
		return roundKeys;
	}
}
