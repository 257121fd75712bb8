/*
 * Fifteen tweak-derived bytes copied into every round input.
 */
package com.alrilio.japi.aria.block;

class Tweak {
	byte[] buffer = new byte[15];

}
