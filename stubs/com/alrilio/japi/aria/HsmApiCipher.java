package com.alrilio.japi.aria;

import com.alrilio.japi.util.HashGenerator;

import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the "MSC" cipher of a hardware security module, a device that is not here: its
 * block operations are done in software by the AES block step of AesCipher. digest hashes with
 * the named algorithm (HashGenerator).
 */
public class HsmApiCipher extends AesCipher {

    public HsmApiCipher() {
        super();
        this.algorithmName = "MSC";
    }

    public byte[] digest(byte[] msg, String algorithm) throws NoSuchAlgorithmException {
        return HashGenerator.genHash(algorithm, msg);
    }
}
