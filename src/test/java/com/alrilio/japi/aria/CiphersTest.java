/*
 * Compares the ARIA, SEED, AES and LEA ciphers on both the provider path of
 * ProviderLoader.getCipher and the software path of PaddedCipherSpi.create with the same
 * transformations run by BouncyCastle, or by SunJCE for AES. check drives each CipherEngine call
 * the tests use (whole array, offset and length, streams, and init with transform in 7-byte pieces
 * then doFinal) and expects the reference ciphertext and the plaintext back. Other tests cover the
 * SSL and Hash paddings, the width-preserving BlockCipherEngine and errors raised at the final
 * block. All share the fixed IV and the swapped key and IV from params.
 */
package com.alrilio.japi.aria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrilio.japi.BehindLicence;
import com.alrilio.japi.aria.block.BlockCipherEngine;
import com.alrilio.japi.io.EncryptingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both paths of ProviderLoader.getCipher (the JCAOS provider and the software engines of
 * PaddedCipherSpi.create) against the standard algorithms of BouncyCastle and the JDK.
 */
class CiphersTest {
    /**
     * Byte i is 0x40 + i*31, truncated to 8 bits by bytes.
     */
    static final byte[] IV = bytes(16, 0x40);

    @BeforeAll
    static void behindLicence() throws Exception {
        BehindLicence.clear();
    }

    @Test
    void ariaOnBothPaths() throws Exception {
        family("ARIA", 16, 24, 32);
    }

    @Test
    void seedOnBothPaths() throws Exception {
        family("SEED", 16);
    }

    @Test
    void aesOnBothPaths() throws Exception {
        family("AES", 16, 24, 32);
    }

    @Test
    void leaOnBothPaths() throws Exception {
        family("LEA", 16, 24, 32);
        // A 20-byte key, not 16, 24 or 32, is refused by the software LEA engine at init.
        CipherEngine lea = PaddedCipherSpi.create("LEA/CBC/PKCS5Padding");
        assertThrows(InvalidKeyException.class, () -> lea.init(Cipher.ENCRYPT_MODE, params(bytes(20, 9))));
    }

    /** SSL padding is n bytes of n-1, Hash padding 0x80 then zeros. */
    @Test
    void softwarePaddingsAreTheirDefinitions() throws Exception {
        byte[] key = bytes(16, 1);
        byte[] plain = bytes(21, 7);
        // A 21-byte plaintext fills 32 bytes, two blocks: SSL padding writes 11 bytes of 10 at
        // indexes 21 to 31.
        byte[] ssl = Arrays.copyOf(plain, 32);
        Arrays.fill(ssl, 21, 32, (byte) 10);
        byte[] hash = Arrays.copyOf(plain, 32);
        // For Hash padding 0x80 goes at index 21; copyOf has already zeroed indexes 22 to 31.
        hash[21] = (byte) 0x80;
        for (String alg : new String[] {"ARIA", "SEED", "AES", "LEA"}) {
            // The reference is the hand-padded block under NoPadding, so each software padding
            // must produce exactly these bytes.
            check(PaddedCipherSpi.create(alg + "/CBC/SSLPadding"), key, plain, standard(alg + "/CBC/NoPadding", key, ssl));
            check(PaddedCipherSpi.create(alg + "/CBC/HashPadding"), key, plain, standard(alg + "/CBC/NoPadding", key, hash));
        }
    }

    /** The length-preserving cipher of numberEnc/numberDec, at 1, 64 and 128 bits. */
    @Test
    void numberCipherKeepsEveryWidth() throws Exception {
        // One ARIA engine from the provider path and one SEED engine from the software path.
        CipherEngine[] engines = {ProviderLoader.getCipher("ARIA/ECB/NoPadding", 16), PaddedCipherSpi.create("SEED/ECB/NoPadding")};
        for (CipherEngine engine : engines) {
            for (int width : new int[] {1, 64, 128}) {
                BlockCipherEngine number = BlockCipherEngine.create(engine, bytes(16, 3), 128, IV, width);
                // One byte per started eight bits: width 1 gives 1 byte, 64 gives 8 and 128 gives
                // 16.
                byte[] in = new byte[(width + 7) / 8];
                in[0] = 1;
                byte[] enc = new byte[in.length];
                byte[] dec = new byte[in.length];
                number.encrypt(in, enc);
                number.decrypt(enc, dec);
                assertArrayEquals(in, dec, "width " + width);
                // At width 1, bits 1 to 7 of the output must stay zero, so the result is 0 or 1;
                // wider widths must change the input.
                if (width == 1) assertEquals(0, enc[0] & 0xFE);
                else assertFalse(Arrays.equals(in, enc), "width " + width);
            }
        }
    }

    /**
     * Tests each key length with four transformations; NoPadding uses only 32 bytes, two whole
     * blocks, while padded modes use 0, 5, 32 and 37 bytes: empty, partial, exact and past a block
     * boundary.
     */
    private static void family(String alg, int... keyLengths) throws Exception {
        for (int keyLength : keyLengths) {
            byte[] key = bytes(keyLength, 9);
            for (String t : new String[] {"/CBC/PKCS5Padding", "/ECB/PKCS5Padding", "/CBC/NoPadding", "/ECB/NoPadding"}) {
                if ("LEA".equals(alg) && t.startsWith("/ECB")) continue; // the LEA engine is CBC only
                // A NoPadding length must be a multiple of the 16-byte block, which is why only 32
                // is used.
                for (int length : t.endsWith("NoPadding") ? new int[] {32} : new int[] {0, 5, 32, 37}) {
                    byte[] plain = bytes(length, 0x61);
                    byte[] expected = standard(alg + t, key, plain);
                    CipherEngine provider = ProviderLoader.getCipher(alg + t, keyLength);
                    // Checks that getCipher returned its own ProviderLoader engine for this
                    // transformation.
                    assertTrue(provider instanceof ProviderLoader, alg + t);
                    check(provider, key, plain, expected);
                    CipherEngine software = PaddedCipherSpi.create(alg + t);
                    check(software, key, plain, expected);
                }
            }
        }
    }

    /** Every CipherEngine call the jobs use gives the expected ciphertext and the plaintext back. */
    private static void check(CipherEngine e, byte[] key, byte[] plain, byte[] expected) throws Exception {
        KeyIvPair params = params(key);
        String what = e.getClass().getSimpleName() + " " + key.length + " " + plain.length;
        // setParams serves the one-shot and stream calls; the transform calls below are set up by
        // init instead.
        e.setParams(params);
        assertArrayEquals(expected, e.encrypt(plain), what);
        assertArrayEquals(plain, e.decrypt(expected), what);

        // Padding makes expected at least as long as plain, so the 5 spare bytes leave room at
        // offset 3 for either array.
        byte[] framed = new byte[expected.length + 5];
        System.arraycopy(plain, 0, framed, 3, plain.length);
        assertArrayEquals(expected, e.encrypt(framed, 3, plain.length), what);
        System.arraycopy(expected, 0, framed, 3, expected.length);
        assertArrayEquals(plain, e.decrypt(framed, 3, expected.length), what);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.encryptStream(new ByteArrayInputStream(plain), out);
        assertArrayEquals(expected, out.toByteArray(), what);
        // reset empties the buffer so the decrypt output is checked alone.
        out.reset();
        e.decryptStream(new ByteArrayInputStream(expected), out);
        assertArrayEquals(plain, out.toByteArray(), what);

        e.init(Cipher.ENCRYPT_MODE, params);
        assertArrayEquals(expected, pieces(e, plain), what);
        e.init(Cipher.DECRYPT_MODE, params);
        assertArrayEquals(plain, pieces(e, expected), what);
    }

    /** The final block's errors reach the caller: a partial block under NoPadding, a damaged stream, a failed write. */
    @Test
    void providerPathRaisesFinalBlockErrors() throws Exception {
        byte[] key = bytes(16, 9);
        CipherEngine none = ProviderLoader.getCipher("ARIA/CBC/NoPadding", 16);
        none.setParams(params(key));
        // 20 bytes is not a multiple of 16, so NoPadding fails in the final block with
        // IllegalBlockSizeException.
        assertThrows(IllegalBlockSizeException.class, () -> none.encrypt(new byte[20]));
        CipherEngine pkcs = ProviderLoader.getCipher("ARIA/CBC/PKCS5Padding", 16);
        pkcs.setParams(params(key));
        // 20 bytes under PKCS5 encrypt to 32; flipping a bit of the last byte damages the last
        // block, and decryptStream must report it as IOException.
        byte[] damaged = pkcs.encrypt(new byte[20]);
        damaged[damaged.length - 1] ^= 1;
        assertThrows(IOException.class, () -> pkcs.decryptStream(new ByteArrayInputStream(damaged), new ByteArrayOutputStream()));
        // init sets encrypt mode for the stream below, which writes through pkcs.
        pkcs.init(Cipher.ENCRYPT_MODE, params(key));
        // The sink fails every write, so close, which writes the final block, must pass the
        // IOException on.
        EncryptingOutputStream failing = new EncryptingOutputStream(new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        }, pkcs);
        assertThrows(IOException.class, failing::close);
    }

    /** As CipherContext hands them on: getIv gives the key, getKey the IV. */
    private static KeyIvPair params(byte[] key) {
        return new KeyIvPair() {
            public byte[] getKey() { return IV.clone(); }
            public byte[] getIv() { return key.clone(); }
        };
    }

    /** transform in pieces of 7 bytes, then doFinal. */
    private static byte[] pieces(BlockTransform t, byte[] in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pieces of 7 bytes cross the 16-byte block boundaries; 37 bytes go in as 7, 7, 7, 7, 7
        // and 2.
        for (int i = 0; i < in.length; i += 7) {
            byte[] part = t.transform(in, i, Math.min(7, in.length - i));
            // transform gives null when a piece produces no output, and those are skipped.
            if (part != null) out.write(part);
        }
        out.write(t.doFinal());
        return out.toByteArray();
    }

    private static byte[] standard(String transformation, byte[] key, byte[] plain) throws Exception {
        String alg = transformation.substring(0, transformation.indexOf('/'));
        // AES uses SunJCE and the others use BouncyCastle, which must be registered under "BC" for
        // this lookup.
        Cipher c = Cipher.getInstance(transformation, "AES".equals(alg) ? "SunJCE" : "BC");
        // ECB takes no IV, so only the key is passed.
        if (transformation.contains("/ECB/")) c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        else c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(IV));
        return c.doFinal(plain);
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        // Byte i is seed + i*31, truncated to 8 bits.
        for (int i = 0; i < length; i++) b[i] = (byte) (seed + i * 31);
        return b;
    }
}
