/*
 * Interface for providers that supply a configured javax.crypto Cipher.
 */
package com.alrilio.japi.cipher;

import javax.crypto.Cipher;

public interface CipherProvider extends CryptoProvider {
    Cipher getCipher();
}
