/*
 * Empty common supertype extended by the cipher, key-byte and round-key provider interfaces.
 */
package com.alrilio.japi.cipher;

public interface CryptoProvider {
}
