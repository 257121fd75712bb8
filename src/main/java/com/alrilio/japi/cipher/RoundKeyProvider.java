/*
 * Provider interface that hands out precomputed round keys as an int array.
 */
package com.alrilio.japi.cipher;

public interface RoundKeyProvider extends CryptoProvider {
    int[] getRoundKeys();
}
