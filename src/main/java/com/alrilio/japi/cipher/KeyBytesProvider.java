/*
 * Provider interface that hands out raw key material as a byte array.
 */
package com.alrilio.japi.cipher;

public interface KeyBytesProvider extends CryptoProvider {
    byte[] getKeyBytes();
}
