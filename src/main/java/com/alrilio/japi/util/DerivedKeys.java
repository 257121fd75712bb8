/*
 * Holds the key and IV produced by KeyDerivation.deriveKeys and hands back the same array
 * references through KeyIvPair.
 */
package com.alrilio.japi.util;

import com.alrilio.japi.aria.KeyIvPair;

class DerivedKeys implements KeyIvPair {
    private final byte[] key;
    private final byte[] iv;

    DerivedKeys(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }
}
