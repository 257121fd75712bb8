package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.KeyBytesProvider;

/**
 * Holds AriaCipher's CBC chain value. The same array is handed back each time, so the chain
 * carries over from one call to the next.
 */
class ChainWrapper implements KeyBytesProvider {
    private final byte[] chain;

    ChainWrapper(AriaCipher owner, byte[] chain) {
        this.chain = chain;
    }

    public byte[] getKeyBytes() {
        return this.chain;
    }
}
