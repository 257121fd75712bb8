/*
 * Turns a password into an IV and a key with a PBKDF2-style HMAC-SHA256 loop: deriveKeys hashes
 * the password with HashGenerator for the salt, asks deriveBlock for numbered 32-byte blocks and
 * slices the output. The four-argument deriveBlock only picks a provider and delegates to the
 * five-argument form, which does the work.
 */
package com.alrilio.japi.util;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.provider.SecurityProviders;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Derives a key and an IV from a password.
 * 
 * <p>
 * The derivation uses a PBKDF2-style block function with these parameters:
 * <ul>
 * <li>Pseudo-Random Function is HMAC-SHA256,
 * <li>iterations: 1024,
 * <li>salt: the first 8 bytes of the password hash.
 * </ul>
 * </p>
 */
public class KeyDerivation {
    /**
     * Candidate provider names, in this order, handed to SecurityProviders.selectProvider for
     * Mac.HmacSHA256.
     */
    public static final String[] providerNames = {"MJC", "JCAOS", "SunJCE"};

    /**
     * Blocks 0 and 1 fill the first 64 bytes of result; the IV is bytes 0 to 15 and the key bytes
     * 16 to 31, so both come from block 0.
     */
    public static KeyIvPair deriveKeys(byte[] password) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] result = new byte[32 * 4];

        byte[] saltHash = HashGenerator.genHash(password);
        byte[] salt = ByteArrayUtil.copyRange(saltHash, 0, 8);

        for (int i = 0; i < 2; ++i) {
            byte[] block = deriveBlock(i, salt, password, result);
            System.arraycopy(block, 0, result, i * 32, block.length);
        }

        byte[] iv = ByteArrayUtil.copyRange(result, 0, 16);
        byte[] key = ByteArrayUtil.copyRange(result, 16, 16);

        return new DerivedKeys(key, iv);
    }

    public static byte[] deriveBlock(int blockIndex, byte[] salt, byte[] password, byte[] inBlock) throws InvalidKeyException,
            NoSuchAlgorithmException {
        String algoName = "Mac.HmacSHA256";
        Provider provider = SecurityProviders.selectProvider(algoName, providerNames);
        return deriveBlock(blockIndex, salt, password, inBlock, provider);
    }

    public static byte[] deriveBlock(int blockIndex, byte[] salt, byte[] password, @SuppressWarnings("unused") byte[] inBlock, Provider provider)
            throws InvalidKeyException, NoSuchAlgorithmException {
        final int numIterations = 1024;
        final int blockLength = 32;

        // Block numbers in the salt suffix count from 1, so blockIndex 0 hashes the salt followed
        // by the encoding of 1.
        byte[] index = HexCodec.toFixedBytes(blockIndex + 1);
        byte[] asIndexed = ByteArrayUtil.concat(salt, index);

        byte[] result = new byte[blockLength];
        Mac mac = null;
        SecretKeySpec key = new SecretKeySpec(password, "HmacSHA256");

        // U[1]
        mac = Mac.getInstance("HmacSHA256", provider);
        mac.init(key);

        byte[] nextBlock = mac.doFinal(asIndexed);
        System.arraycopy(nextBlock, 0, result, 0, blockLength);
        // Only the first 32 bytes of the MAC output feed the next round, keeping each U the same
        // length as result.
        nextBlock = ByteArrayUtil.copyRange(nextBlock, 0, blockLength);

        // U[c]
        for (int i = 1; i < numIterations; ++i) {
            // Each round computes U[i] = HMAC(password, U[i-1]) and XORs it into result, so result
            // ends as U[1] ^ ... ^ U[1024].
            mac.init(key);
            nextBlock = mac.doFinal(nextBlock);

            // XOR
            for (int j = 0; j < blockLength; ++j) {
                result[j] ^= nextBlock[j];
            }
        }

        return result;
    }
}
