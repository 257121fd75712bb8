package com.alrilio.japi.util;

import com.alrilio.japi.aria.KeyIvPair;

class DerivedKeys implements KeyIvPair {
    private final byte[] cipherKey;
    private final byte[] macKey;

    DerivedKeys(byte[] cipherKey, byte[] macKey) {
        this.cipherKey = cipherKey;
        this.macKey = macKey;
    }

    public byte[] getKey() {
        return cipherKey;
    }

    public byte[] getIv() {
        return macKey;
    }
}
