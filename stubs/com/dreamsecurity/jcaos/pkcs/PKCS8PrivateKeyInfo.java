/*
 * Stand-in for the JCA/OS toolkit's decrypted PKCS#8 key (a commercial library that cannot be
 * had): holds the private key.
 */
package com.dreamsecurity.jcaos.pkcs;

import java.security.PrivateKey;

public class PKCS8PrivateKeyInfo {
    private final PrivateKey key;

    PKCS8PrivateKeyInfo(PrivateKey key) {
        this.key = key;
    }

    public PrivateKey getPrivateKey() {
        return key;
    }
}
