/*
 * Implements the ARIA block cipher over 16-byte blocks with 128-, 192- or 256-bit keys, with CBC
 * and ECB chaining, padding, and one-shot, incremental and stream entry points. The static
 * initializer builds the S-boxes and four word lookup tables once. setKey fixes the key size,
 * round count and master key. Each process call derives round keys through keySchedule (and
 * reverseKeySchedule for decryption), runs encryptCore on every block, then clears the keys.
 * Incremental callers use initMode, then transform for the blocks held in buffer, then doFinal,
 * which pads or unpads the last block; crypt and streamCrypt wrap that sequence and take the IV
 * from the KeyBytesProvider that initMode installs as cipherState.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.InvalidRoundKeyException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.cipher.KeyBytesProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * ARIA block cipher. Byte arrays input to this class are assumed to be big-endian.
 **/
final class AriaCipher extends PaddedCipherSpi {

    /*
     * Key schedule constants CK1, CK2 and CK3
     */
    private static final int ROUND_KEYS[][] = {
            {0x517CC1B7, 0x27220A94, 0xFE13ABE8, 0xFA9A6EE0},
            {0x6DB14ACC, 0x9E21C820, 0xFF28B1D5, 0xEF5DE2B0},
            {0xDB92371D, 0x2126E970, 0x03249775, 0x04E8C90E}
    };

    /**
     * Forward S-boxes, filled by the static block: SBOX1 from field inverses through matrixA,
     * SBOX2 from 247th powers through matrixB.
     */
    private static final byte SBOX1[] = new byte[256];
    private static final byte SBOX2[] = new byte[256];

    /**
     * Each entry undoes the matching forward box, so INV_SBOX1[SBOX1[x] & 0xFF] == x; each is set
     * in the same loop that builds its forward table.
     */
    private static final byte INV_SBOX1[] = new byte[256];
    private static final byte INV_SBOX2[] = new byte[256];


    /**
     * Each entry holds one S-box output copied into three of a word's four bytes, and each table
     * leaves a different byte zero. XORing four lookups therefore substitutes and mixes a word at
     * once: each result byte is the XOR of the substituted other three bytes.
     */
    private static final int T0[] = new int[256];
    private static final int T1[] = new int[256];
    private static final int T2[] = new int[256];
    private static final int T3[] = new int[256];

    /**
     * Generate ARIA look-up tables
     */
    static {
        /*
         * Exponent (powers of 3) and logarithm (discrete logarithm with
         * basis 3) tables in GF(2^8), used to find multiplicative inverses.
         */
        final int pow3x[] = new int[256];
        final int log3x[] = new int[256];

        int i, j;

        // Filling the pow3x table
        pow3x[0] = 0x01;

        // Each step multiplies by 3 in GF(2^8): x ^ (x << 1) is x*2 + x without carries, and a set
        // bit 8 means the product overflowed a byte.
        for (i = 1; i < 256; i++) {
            pow3x[i] = pow3x[i - 1] ^ (pow3x[i - 1] << 1);
            if ((pow3x[i] & 0x100) != 0) {
                // XOR with 0x11B clears bit 8 and reduces the product back into 8 bits, e.g. 0x80
                // * 3 = 0x180 becomes 0x180 ^ 0x11B = 0x9B.
                pow3x[i] ^= 0x11B;
            }
        }

        // Filling the log3x table
        for (i = 1; i < 255; i++) {
            // The loop starts at 1 and stops at 254, so log3x[1] keeps its default 0, the exponent
            // of 1 = pow3x[0], and log3x[0] is never read because i == 0 is handled separately
            // below.
            log3x[pow3x[i]] = i;
        }

        /*
         * Binary matrix of the affine transform for SBOX1
         */
        final int matrixA[][] = {
                {1, 0, 0, 0, 1, 1, 1, 1},
                {1, 1, 0, 0, 0, 1, 1, 1},
                {1, 1, 1, 0, 0, 0, 1, 1},
                {1, 1, 1, 1, 0, 0, 0, 1},
                {1, 1, 1, 1, 1, 0, 0, 0},
                {0, 1, 1, 1, 1, 1, 0, 0},
                {0, 0, 1, 1, 1, 1, 1, 0},
                {0, 0, 0, 1, 1, 1, 1, 1}};

        /*
         * Binary matrix of the affine transform for SBOX2
         */
        final int matrixB[][] = {
                {0, 1, 0, 1, 1, 1, 1, 0},
                {0, 0, 1, 1, 1, 1, 0, 1},
                {1, 1, 0, 1, 0, 1, 1, 1},
                {1, 0, 0, 1, 1, 1, 0, 1},
                {0, 0, 1, 0, 1, 1, 0, 0},
                {1, 0, 0, 0, 0, 0, 0, 1},
                {0, 1, 0, 1, 1, 1, 0, 1},
                {1, 1, 0, 1, 0, 0, 1, 1}};

        // SBOX1 takes the field inverse of i (0 maps to 0), multiplies it bit by bit by matrixA,
        // then XORs 0x63.
        for (i = 0; i < 256; i++) {
            j = 0x00;
            final int inverse;
            if (i == 0) {
                inverse = 0;
            } else {
                // 3^(255 - log i) is the inverse of i because 3^255 = 1. For i = 1 the log is 0
                // and pow3x[255] is read, which is why the table has 256 entries.
                inverse = pow3x[255 - log3x[i]];
            }
            for (int l = 0; l < 8; l++) {
                int temp = 0;
                for (int k = 0; k < 8; k++) {
                    // inverse >>> (7 - k) walks the inverse from its most significant bit. Each
                    // set bit XORs in matrixA[k][l], and the shift of j assembles the output most
                    // significant bit first.
                    if ((((inverse >>> (7 - k)) & 0x01) != 0)) {
                        temp ^= matrixA[k][l];
                    }
                }
                j = (j << 1) ^ temp;
            }
            SBOX1[i] = (byte) ((j) ^ 0x63);
            // Filling the inverse here relies on SBOX1 being a bijection; a repeated output would
            // overwrite an earlier entry.
            INV_SBOX1[(SBOX1[i] & 0xFF)] = (byte) i;
        }

        for (i = 0; i < 256; i++) {
            j = 0x00;
            // 247 ≡ -8 (mod 255), so this is i raised to the 247th power, the inverse of i^8.
            // log3x[i] * 247 is at most 254 * 247 = 62738, well inside int range.
            final int inverse = (i == 0) ? 0 : pow3x[(log3x[i] * 247) % 255];
            for (int l = 0; l < 8; l++) {
                int temp = 0;
                for (int k = 0; k < 8; k++) {
                    // Unlike SBOX1, bits are read from the least significant end and rows of
                    // matrixB are taken from the bottom (7 - l); the two loops are not
                    // interchangeable.
                    if (((inverse >> (k)) & 0x01) != 0) {
                        temp ^= matrixB[7 - l][k];
                    }
                }
                j = ((j << 1) ^ temp);
            }
            SBOX2[i] = (byte) ((j) ^ 0xE2);
            INV_SBOX2[(SBOX2[i] & 0xFF)] = (byte) i;
        }

        /*
         * fill the look-up tables T0, T1, T2, and T3: each entry copies an
         * S-box output into the bytes of a word
         */
        for (i = 0; i < 0x100; i++) {
            // Multiplying a byte 0..255 by a mask of 0x01 bytes cannot carry, e.g. 0xAB *
            // 0x00010101 = 0x00ABABAB and 0xAB * 0x01000101 = 0xAB00ABAB.
            T0[i] = (SBOX1[i] & 0xFF) * 0x00010101;
            T1[i] = (SBOX2[i] & 0xFF) * 0x01000101;
            T2[i] = (INV_SBOX1[i] & 0xFF) * 0x01010001;
            T3[i] = (INV_SBOX2[i] & 0xFF) * 0x01010100;
        }
    }

    // ENCRYPTION / DECRYPTION KEYS

    private int keySize = 128;
    /**
     * Follows keySize: 12, 14 or 16 rounds for 128, 192 or 256 bits. It sizes encKeys at (rounds +
     * 1) * 4 words and bounds the loop in encryptCore.
     */
    private int rounds = 12;

    /**
     * Encryption round keys, four big-endian words per round key; null means they are not derived
     * for the current key.
     */
    private int encKeys[] = null;

    /**
     * Decryption round keys: the encryption keys in reverse order with diffusion applied to the
     * inner ones. Any call to generateEncKeys clears this.
     */
    private int decKeys[] = null;

    /**
     * Validates the size before any key is set; an unsupported size throws AlgorithmException from
     * setKeySize.
     */
    public AriaCipher(final int keySize) throws AlgorithmException {
        this();
        this.setKeySize(keySize);
    }

    /**
     * Key size and rounds keep their 128-bit defaults until setKeySize or setKey changes them.
     */
    public AriaCipher() {
        blockSize = 16;
        algorithmName = "ARIA";
        buffer = new BlockBuffer(blockSize);
    }

    /**
     * Clearing both arrays forces process to rebuild them, and lets generateEncKeys reallocate
     * encKeys at the size for the current round count.
     */
    void resetKeys() {
        encKeys = null;
        decKeys = null;
    }

    /**
     * Set the key size. This can also be done when supplying the master key.
     *
     * @param keySize The key size in bits; valid values: 128, 192, 256.
     * @throws AlgorithmException if the key size is not valid.
     */
    void setKeySize(int keySize) throws AlgorithmException {
        // Runs before validation, so even a rejected size discards any derived round keys.
        this.resetKeys();
        if (keySize == 128 || keySize == 192 || keySize == 256) {
            this.keySize = keySize;
        } else {
            throw new AlgorithmException("keySize=" + keySize);
        }
        // Only values already accepted above reach the switch, so every path assigns rounds.
        switch (keySize) {
            case 128:
                rounds = 12;
                break;
            case 192:
                rounds = 14;
                break;
            case 256:
                rounds = 16;
                break;
        }
    }

    /**
     * Supply the master key.
     *
     * @param key This array of bytes is assumed to be big-endian. The first byte of the array
     *            is the most significant byte. When encoding the array into the key schedule, four bytes are taken at a time.
     * @throws AlgorithmException if the key is shorter than the current key size.
     */
    void setMasterKey(byte[] key) throws AlgorithmException {
        // Longer keys are accepted and copied whole, but keySchedule reads only the first keySize
        // / 8 bytes; e.g. a 32-byte array with keySize 128 uses bytes 0..15.
        if ((key.length * 8) >= keySize) {
            decKeys = null;
            encKeys = null;
            // The copy keeps later changes to the caller's array from altering the stored key.
            keyBytes = new byte[key.length];
            System.arraycopy(key, 0, keyBytes, 0, key.length);

        } else {
            throw new AlgorithmException("masterKey size=" + key.length);
        }
    }

    /**
     * Generate round keys for encryption
     */
    void generateEncKeys() {
        // Allocated once per key size. resetKeys must null it whenever rounds changes, or
        // keySchedule would index past a smaller array; e.g. 256-bit keys write up to word 67
        // while 128-bit keys allocate 52 words.
        if (encKeys == null) {
            encKeys = new int[(rounds + 1) << 2];
        }
        // The full schedule reruns on every call, and decKeys must be rebuilt afterwards;
        // generateDecKeys does so right after calling this.
        decKeys = null;
        keySchedule(keyBytes, encKeys, keySize);
    }

    /**
     * Generate round keys for decryption from a copy of the encryption round keys.
     */
    void generateDecKeys() {
        // Encryption keys come first because decryption keys are derived from them. Reversing a
        // copy leaves encKeys usable for encryption.
        this.generateEncKeys();
        decKeys = new int[encKeys.length];
        System.arraycopy(encKeys, 0, decKeys, 0, encKeys.length);
        reverseKeySchedule(keyBytes, decKeys, keySize);
    }

    /**
     * Leaves both encKeys and decKeys populated, the state that process checks for.
     */
    void prepareKeys() {
        generateDecKeys();
    }

    /*
     * Runs the ARIA rounds over one 16 byte block with the given round keys.
     * Encryption and decryption share this routine and differ only in the round keys.
     */
    private static void encryptCore(byte[] input, int inOff, int[] key, int rounds, byte[] out, int outOff) {

        int t0, t1, t2, t3;

        int x0, x1, x2, x3;

        int j = 0;

        // Loads the block as four big-endian words; input needs 16 bytes from inOff and out 16
        // bytes from outOff.
        x0 = packWord(input[0 + inOff], input[1 + inOff], input[2 + inOff], input[3 + inOff]);
        x1 = packWord(input[4 + inOff], input[5 + inOff], input[6 + inOff], input[7 + inOff]);
        x2 = packWord(input[8 + inOff], input[9 + inOff], input[10 + inOff], input[11 + inOff]);
        x3 = packWord(input[12 + inOff], input[13 + inOff], input[14 + inOff], input[15 + inOff]);

        // Each pass does one odd round (SL1) and one even round (SL2) and uses eight key words.
        // The loop runs rounds/2 - 1 times, and the code after it finishes the count. E.g. 12
        // rounds = 5 passes (10 rounds) + 1 odd round + the final substitution, using key words
        // 0..51.
        for (int i = 1; i < (rounds / 2); i++) {

            /*
             * SL1
             */
            x0 = x0 ^ key[j++];
            x1 = x1 ^ key[j++];
            x2 = x2 ^ key[j++];
            x3 = x3 ^ key[j++];

            // transform each word

            t0 = T0[x0 >>> 24 & 0xFF] ^ T1[x0 >>> 16 & 0xFF] ^ T2[x0 >>> 8 & 0xFF] ^ T3[x0 & 0xFF];

            // Like t0, each word goes through SBOX1, SBOX2, INV_SBOX1, INV_SBOX2 from its top byte
            // down; this table order is what separates SL1 from SL2.
            t1 = T0[x1 >>> 24 & 0xFF] ^ T1[x1 >>> 16 & 0xFF] ^ T2[x1 >>> 8 & 0xFF] ^ T3[x1 & 0xFF];

            t2 = T0[x2 >>> 24 & 0xFF] ^ T1[x2 >>> 16 & 0xFF] ^ T2[x2 >>> 8 & 0xFF] ^ T3[x2 & 0xFF];

            t3 = T0[x3 >>> 24 & 0xFF] ^ T1[x3 >>> 16 & 0xFF] ^ T2[x3 >>> 8 & 0xFF] ^ T3[x3 & 0xFF];

            // diffusion layer
            x0 = t1 ^ t2;
            // The XOR chain mixes whole words, and the byte shuffles below move bytes within
            // words; together with the T-table mixing they form the round's diffusion. Several
            // assignments reuse values overwritten earlier, so their order cannot change.
            x1 = t2 ^ t3;
            x2 = t0 ^ x0;
            x3 = t3 ^ x0;
            x1 = x1 ^ x2;

            t0 = swapBytesInHalves(x0 ^ x1);
            t1 = swapHalves(x1);
            t2 = rotateWordBytes(x3);
            t3 = t0 ^ t1;
            t1 = t1 ^ t2;

            x0 = x2 ^ t3;
            x3 = t2 ^ t3;
            x2 = t1 ^ x0;
            x1 = t3 ^ x2;

            /*
             * SL2
             */
            x0 = x0 ^ key[j++];
            x1 = x1 ^ key[j++];
            x2 = x2 ^ key[j++];
            x3 = x3 ^ key[j++];

            /*
             * transform each word
             */
            t0 = T2[x0 >>> 24 & 0xFF] ^ T3[x0 >>> 16 & 0xFF] ^ T0[x0 >>> 8 & 0xFF]
                    ^ T1[x0 & 0xFF];
            // The even round reads T2, T3, T0, T1, that is INV_SBOX1, INV_SBOX2, SBOX1, SBOX2 from
            // the top byte down, the reverse pairing of SL1.
            t1 = T2[x1 >>> 24 & 0xFF] ^ T3[x1 >>> 16 & 0xFF] ^ T0[x1 >>> 8 & 0xFF]
                    ^ T1[x1 & 0xFF];
            t2 = T2[x2 >>> 24 & 0xFF] ^ T3[x2 >>> 16 & 0xFF] ^ T0[x2 >>> 8 & 0xFF]
                    ^ T1[x2 & 0xFF];
            t3 = T2[x3 >>> 24 & 0xFF] ^ T3[x3 >>> 16 & 0xFF] ^ T0[x3 >>> 8 & 0xFF]
                    ^ T1[x3 & 0xFF];

            // diffusion layer
            x0 = t1 ^ t2;
            x1 = t2 ^ t3;
            x2 = t0 ^ x0;
            x3 = t3 ^ x0;
            x1 = x1 ^ x2;
            // This extra XOR and the shuffles that follow differ from the odd round's sequence.
            // Each sequence belongs with its own substitution layer.
            x0 = x0 ^ x1;

            t0 = swapBytesInHalves(x3);
            t1 = swapHalves(x2);
            t2 = rotateWordBytes(x0) ^ x1;
            t3 = x1 ^ t0;

            x0 = t1 ^ t2;
            x3 = t0 ^ t2;
            x2 = t3 ^ x0;
            x1 = t2 ^ x2;
        }

        // Final odd round, the same steps as the loop's first half. It starts at key word rounds*4
        // - 8 (40 for 12 rounds).
        x0 = x0 ^ key[j++];
        x1 = x1 ^ key[j++];
        x2 = x2 ^ key[j++];
        x3 = x3 ^ key[j++];

        t0 = T0[x0 >>> 24 & 0xFF] ^ T1[x0 >>> 16 & 0xFF] ^ T2[x0 >>> 8 & 0xFF] ^ T3[x0 & 0xFF];

        t1 = T0[x1 >>> 24 & 0xFF] ^ T1[x1 >>> 16 & 0xFF] ^ T2[x1 >>> 8 & 0xFF] ^ T3[x1 & 0xFF];

        t2 = T0[x2 >>> 24 & 0xFF] ^ T1[x2 >>> 16 & 0xFF] ^ T2[x2 >>> 8 & 0xFF] ^ T3[x2 & 0xFF];

        t3 = T0[x3 >>> 24 & 0xFF] ^ T1[x3 >>> 16 & 0xFF] ^ T2[x3 >>> 8 & 0xFF] ^ T3[x3 & 0xFF];

        x0 = t1 ^ t2;
        x1 = t2 ^ t3;
        x2 = t0 ^ x0;
        x3 = t3 ^ x0;
        x1 = x1 ^ x2;

        t0 = swapBytesInHalves(x0 ^ x1);
        t1 = swapHalves(x1);
        t2 = rotateWordBytes(x3);
        t3 = t0 ^ t1;
        t1 = t1 ^ t2;

        x0 = x2 ^ t3;
        x3 = t2 ^ t3;
        x2 = t1 ^ x0;
        x1 = t3 ^ x2;

        // Key addition before the last substitution; the closing round has no diffusion layer.
        x0 = x0 ^ key[j++];
        x1 = x1 ^ key[j++];
        x2 = x2 ^ key[j++];
        x3 = x3 ^ key[j++];


        // The last substitution uses the SL2 byte order with the raw S-boxes, then XORs the last
        // round key. The S-box byte is sign-extended to int, but the byte cast keeps only the low
        // 8 bits, which hold the correct XOR. key[j] is read for all four bytes of a word, and j
        // advances only on the fourth.
        out[0 + outOff] = (byte) ((INV_SBOX1[0xFF & x0 >>> 24] ^ (key[j] >>> 24)));
        out[1 + outOff] = (byte) ((INV_SBOX2[0xFF & x0 >>> 16] ^ (key[j] >>> 16)));
        out[2 + outOff] = (byte) ((SBOX1[0xFF & x0 >>> 8] ^ (key[j] >>> 8)));
        out[3 + outOff] = (byte) ((SBOX2[0xFF & x0] ^ key[j++]));

        out[4 + outOff] = (byte) ((INV_SBOX1[0xFF & x1 >>> 24] ^ (key[j] >>> 24)));
        out[5 + outOff] = (byte) ((INV_SBOX2[0xFF & x1 >>> 16] ^ (key[j] >>> 16)));
        out[6 + outOff] = (byte) ((SBOX1[0xFF & x1 >>> 8] ^ (key[j] >>> 8)));
        out[7 + outOff] = (byte) ((SBOX2[0xFF & x1] ^ key[j++]));

        out[8 + outOff] = (byte) ((INV_SBOX1[0xFF & x2 >>> 24] ^ (key[j] >>> 24)));
        out[9 + outOff] = (byte) ((INV_SBOX2[0xFF & x2 >>> 16] ^ (key[j] >>> 16)));
        out[10 + outOff] = (byte) ((SBOX1[0xFF & x2 >>> 8] ^ (key[j] >>> 8)));
        out[11 + outOff] = (byte) ((SBOX2[0xFF & x2] ^ key[j++]));

        out[12 + outOff] = (byte) ((INV_SBOX1[0xFF & x3 >>> 24] ^ (key[j] >>> 24)));
        out[13 + outOff] = (byte) ((INV_SBOX2[0xFF & x3 >>> 16] ^ (key[j] >>> 16)));
        out[14 + outOff] = (byte) ((SBOX1[0xFF & x3 >>> 8] ^ (key[j] >>> 8)));
        out[15 + outOff] = (byte) ((SBOX2[0xFF & x3] ^ key[j++]));
    }

    /**
     * Encrypt a 16 byte block of data with ARIA.
     *
     * @param input  Byte array that contains the data to be encrypted.
     * @param inOff  Start of the data within the array.
     * @param out    Output array for the encrypted data.
     * @param outOff Start position for the encrypted data.
     */
    void encryptBlock(final byte[] input, int inOff, final byte[] out, final int outOff) {
        // The encryption key schedule reruns before every block, so keyBytes and keySize must
        // already be set.
        generateEncKeys();
        encryptCore(input, inOff, encKeys, rounds, out, outOff);
    }

    /**
     * Decrypt a 16 byte block of data.
     */
    void decryptBlock(byte[] input, int inOff, byte[] out, int outOff) {
        // Decryption reuses encryptCore; the reversed, diffused round keys from generateDecKeys
        // make it the inverse.
        generateDecKeys();
        encryptCore(input, inOff, decKeys, rounds, out, outOff);
    }

    /*
     * Key expansion: derives W0..W3 from KL and KR and builds the encryption
     * round keys from rotations of them.
     */
    private static void keySchedule(byte[] key, int[] roundKeys, int keySize) {

        int t0, t1, t2, t3;  /* Variables for the diffusion layer */

        int x0, x1, x2, x3;
        int w0[] = new int[4];
        int w1[] = new int[4];
        int w2[] = new int[4];
        int w3[] = new int[4];

        // W0 = KL
        w0[0] = packWord(key[0], key[1], key[2], key[3]);
        w0[1] = packWord(key[4], key[5], key[6], key[7]);
        w0[2] = packWord(key[8], key[9], key[10], key[11]);
        w0[3] = packWord(key[12], key[13], key[14], key[15]);

        // Picks the first constant row by key size: 128 -> 0, 192 -> 1, 256 -> 2. The next two
        // rows follow cyclically, e.g. 192 uses rows 1, 2, 0.
        int ck_cursor = (keySize - 128) / 64;
        x0 = w0[0] ^ ROUND_KEYS[ck_cursor][0];
        x1 = w0[1] ^ ROUND_KEYS[ck_cursor][1];
        x2 = w0[2] ^ ROUND_KEYS[ck_cursor][2];
        x3 = w0[3] ^ ROUND_KEYS[ck_cursor][3];

        // Odd-round function on W0 ^ CK, the same substitution and diffusion as encryptCore's SL1
        // half, with no round key.
        t0 = T0[x0 >>> 24 & 0xFF] ^ T1[x0 >>> 16 & 0xFF] ^ T2[x0 >>> 8 & 0xFF] ^ T3[x0 & 0xFF];

        t1 = T0[x1 >>> 24 & 0xFF] ^ T1[x1 >>> 16 & 0xFF] ^ T2[x1 >>> 8 & 0xFF] ^ T3[x1 & 0xFF];

        t2 = T0[x2 >>> 24 & 0xFF] ^ T1[x2 >>> 16 & 0xFF] ^ T2[x2 >>> 8 & 0xFF] ^ T3[x2 & 0xFF];

        t3 = T0[x3 >>> 24 & 0xFF] ^ T1[x3 >>> 16 & 0xFF] ^ T2[x3 >>> 8 & 0xFF] ^ T3[x3 & 0xFF];

        x0 = t1 ^ t2;
        x1 = t2 ^ t3;
        x2 = t0 ^ x0;
        x3 = t3 ^ x0;
        x1 = x1 ^ x2;

        t0 = swapBytesInHalves(x0 ^ x1);
        t1 = swapHalves(x1);
        t2 = rotateWordBytes(x3);
        t3 = t0 ^ t1;
        t1 = t1 ^ t2;

        x0 = x2 ^ t3;
        x3 = t2 ^ t3;
        x2 = t1 ^ x0;
        x1 = t3 ^ x2;

        // KR, zero-filled for shorter keys
        if (keySize > 128) {
            // KR comes from bytes 16..31 as available: 192-bit keys supply two words, and 128-bit
            // keys supply none. The key array must hold at least keySize / 8 bytes.
            w1[0] = packWord(key[16], key[17], key[18], key[19]);
            w1[1] = packWord(key[20], key[21], key[22], key[23]);
            if (keySize > 192) {
                w1[2] = packWord(key[24], key[25], key[26], key[27]);
                w1[3] = packWord(key[28], key[29], key[30], key[31]);
            } else {
                w1[3] = 0x00;
                w1[2] = 0x00;
            }
        } else {
            w1[3] = 0x00;
            w1[2] = 0x00;
            w1[1] = 0x00;
            w1[0] = 0x00;
        }

        // W1
        w1[0] = w1[0] ^ x0;
        w1[1] = w1[1] ^ x1;
        w1[2] = w1[2] ^ x2;
        w1[3] = w1[3] ^ x3;

        // Advances cyclically through the three constant rows, with 2 wrapping to 0.
        int index = ck_cursor == 2 ? 0 : (ck_cursor + 1);
        x0 = w1[0] ^ ROUND_KEYS[index][0];
        x1 = w1[1] ^ ROUND_KEYS[index][1];
        x2 = w1[2] ^ ROUND_KEYS[index][2];
        x3 = w1[3] ^ ROUND_KEYS[index][3];

        // Even-round function on W1 ^ CK, matching encryptCore's SL2 half.
        t0 = T2[x0 >>> 24 & 0xFF] ^ T3[x0 >>> 16 & 0xFF] ^ T0[x0 >>> 8 & 0xFF] ^ T1[x0 & 0xFF];

        t1 = T2[x1 >>> 24 & 0xFF] ^ T3[x1 >>> 16 & 0xFF] ^ T0[x1 >>> 8 & 0xFF] ^ T1[x1 & 0xFF];

        t2 = T2[x2 >>> 24 & 0xFF] ^ T3[x2 >>> 16 & 0xFF] ^ T0[x2 >>> 8 & 0xFF] ^ T1[x2 & 0xFF];

        t3 = T2[x3 >>> 24 & 0xFF] ^ T3[x3 >>> 16 & 0xFF] ^ T0[x3 >>> 8 & 0xFF] ^ T1[x3 & 0xFF];

        x0 = t1 ^ t2;
        x1 = t2 ^ t3;
        x2 = t0 ^ x0;
        x3 = t3 ^ x0;
        x1 = x1 ^ x2;
        x0 = x0 ^ x1;

        t0 = swapBytesInHalves(x3);
        t1 = swapHalves(x2);
        t2 = rotateWordBytes(x0) ^ x1;
        t3 = x1 ^ t0;

        x0 = t1 ^ t2;
        x3 = t0 ^ t2;
        x2 = t3 ^ x0;
        x1 = t2 ^ x2;

        // W2
        w2[0] = x0 ^ w0[0];
        w2[1] = x1 ^ w0[1];
        w2[2] = x2 ^ w0[2];
        w2[3] = x3 ^ w0[3];

        // Third constant row, again wrapping after 2.
        index = index == 2 ? 0 : (index + 1);

        x0 = w2[0] ^ ROUND_KEYS[index][0];
        x1 = w2[1] ^ ROUND_KEYS[index][1];
        x2 = w2[2] ^ ROUND_KEYS[index][2];
        x3 = w2[3] ^ ROUND_KEYS[index][3];

        t0 = T0[x0 >>> 24 & 0xFF] ^ T1[x0 >>> 16 & 0xFF] ^ T2[x0 >>> 8 & 0xFF] ^ T3[x0 & 0xFF];

        t1 = T0[x1 >>> 24 & 0xFF] ^ T1[x1 >>> 16 & 0xFF] ^ T2[x1 >>> 8 & 0xFF] ^ T3[x1 & 0xFF];

        t2 = T0[x2 >>> 24 & 0xFF] ^ T1[x2 >>> 16 & 0xFF] ^ T2[x2 >>> 8 & 0xFF] ^ T3[x2 & 0xFF];

        t3 = T0[x3 >>> 24 & 0xFF] ^ T1[x3 >>> 16 & 0xFF] ^ T2[x3 >>> 8 & 0xFF] ^ T3[x3 & 0xFF];

        x0 = t1 ^ t2;
        x1 = t2 ^ t3;
        x2 = t0 ^ x0;
        x3 = t3 ^ x0;
        x1 = x1 ^ x2;

        t0 = swapBytesInHalves(x0 ^ x1);
        t1 = swapHalves(x1);
        t2 = rotateWordBytes(x3);
        t3 = t0 ^ t1;
        t1 = t1 ^ t2;

        x0 = x2 ^ t3;
        x3 = t2 ^ t3;
        x2 = t1 ^ x0;
        x1 = t3 ^ x2;

        // W3
        w3[0] = x0 ^ w1[0];
        w3[1] = x1 ^ w1[1];
        w3[2] = x2 ^ w1[2];
        w3[3] = x3 ^ w1[3];

        /*
         * Round keys from W0..W3 rotated by 19, 31, 67, 97 and 109 bits
         */
        rotateKey(w0, w1, 19, roundKeys, 0);

        // Round key n lands at word offset 4n, so the first 13 calls fill words 0..51, enough for
        // 12 rounds.
        rotateKey(w1, w2, 19, roundKeys, 4);

        rotateKey(w2, w3, 19, roundKeys, 8);

        rotateKey(w3, w0, 19, roundKeys, 12);

        rotateKey(w0, w1, 31, roundKeys, 16);

        rotateKey(w1, w2, 31, roundKeys, 20);

        rotateKey(w2, w3, 31, roundKeys, 24);

        rotateKey(w3, w0, 31, roundKeys, 28);

        rotateKey(w0, w1, 67, roundKeys, 32);

        rotateKey(w1, w2, 67, roundKeys, 36);

        rotateKey(w2, w3, 67, roundKeys, 40);

        rotateKey(w3, w0, 67, roundKeys, 44);

        rotateKey(w0, w1, 97, roundKeys, 48);

        // Two more round keys (words 52..59) for the 14 rounds of a 192-bit key.
        if (keySize > 128) {
            rotateKey(w1, w2, 97, roundKeys, 52);
            rotateKey(w2, w3, 97, roundKeys, 56);
        }

        // The last two round keys (words 60..67) for 256-bit keys; keySize > 192 also passes the
        // test above, so all 17 keys get written.
        if (keySize > 192) {
            rotateKey(w3, w0, 97, roundKeys, 60);
            rotateKey(w0, w1, 109, roundKeys, 64);
        }
    }

    /**
     * Turns the encryption round keys into decryption round keys: reverses
     * their order and applies the diffusion layer to all but the first and last.
     */
    private static void reverseKeySchedule(byte[] key, int[] roundKeys, int keySize) {
        int temp[] = new int[4];

        int i = 0;
        // j is the offset of the last round key, rounds * 4: e.g. 32 + 128/8 = 48 for 12 rounds,
        // 56 for 14 and 64 for 16.
        int j = 32 + keySize / 8;

        // swap the first and the last round keys
        swapWords(roundKeys, i, j);
        // The first and last keys are swapped unchanged; only the inner keys get the diffusion
        // layer.
        i = i + 4;
        j = j - 4;

        // calculate the rest round keys
        while (i < j) {
            // Pairs meet from both ends. rounds is always even, so there is an odd number of round
            // keys and the loop stops with i == j on the middle key, e.g. offset 24 of 13 keys.
            swapKeyHalves(roundKeys, i, j, temp);
            i = i + 4;
            j = j - 4;
        }

        // The middle key has no partner, so it is diffused in place through temp.
        diffusionLayer(roundKeys, i, temp, 0);
        roundKeys[i] = temp[0];
        roundKeys[i + 1] = temp[1];
        roundKeys[i + 2] = temp[2];
        roundKeys[i + 3] = temp[3];
    }

    /**
     * XORs each plaintext block with iv before encrypting it, then writes each ciphertext block
     * back into iv. The caller's array ends holding the last ciphertext block, which chains into a
     * later call with the same array. iv needs at least 16 bytes, and empty data yields an empty
     * result.
     */
    private byte[] cbcEncrypt(final byte[] iv, final byte[] key, final byte[] data) throws AlgorithmException {
        /* divide the data into 128bit blocks */
        int len = data.length;
        byte[] dst = new byte[len];

        // The length is checked before any block is processed, so padding must already be applied.
        if (len % 16 != 0) {
            throw new NotSupportedException();
        }

        for (int i = 0, j; i < len; i += 16) {
            final byte dataEnc[] = new byte[16];
            final byte ivEnc[] = new byte[16];

            for (j = 0; j < 16; j++) {
                ivEnc[j] = (byte) (data[i + j] ^ iv[j]);
            }

            encryptBlock(ivEnc, 0, dataEnc, 0);

            for (j = 0; j < 16; j++) {
                iv[j] = dataEnc[j];
            }
            for (j = 0; j < 16; j++) {
                dst[i + j] = dataEnc[j];
            }
        }

        return dst;
    }

    /**
     * Decrypts each block, XORs it with iv, then makes that ciphertext block the next iv, updating
     * the caller's array in place.
     */
    private byte[] cbcDecrypt(final byte[] iv, final byte[] key, final byte[] data) throws AlgorithmException {
        int len = data.length;
        byte[] dst = new byte[len];
        if (len % 16 != 0) {
            throw new NotSupportedException();
        }
        for (int i = 0, j; i < len; i += 16) {
            final byte dataDec[] = new byte[16];
            final byte ivEnc[] = new byte[16];

            // The ciphertext is copied before decrypting because it becomes the next iv after the
            // XOR below.
            for (j = 0; j < 16; j++) {
                ivEnc[j] = data[i + j];
            }

            decryptBlock(ivEnc, 0, dataDec, 0);

            for (j = 0; j < 16; j++) {
                // iv must be used here before the loop below replaces it with the current
                // ciphertext block.
                dataDec[j] = (byte) (dataDec[j] ^ iv[j]);
            }

            for (j = 0; j < 16; j++) {
                iv[j] = ivEnc[j];
            }

            for (j = 0; j < 16; j++) {
                dst[i + j] = dataDec[j];
            }

        }
        return dst;
    }

    /**
     * Blocks are encrypted independently, straight from data into dst at the same offset.
     */
    private byte[] ecbEncrypt(final byte[] key, final byte[] data) throws AlgorithmException {
        int len = data.length;
        byte[] dst = new byte[len];
        if (len % 16 != 0) {
            throw new NotSupportedException();
        }
        for (int i = 0; i < len; i += 16) {
            encryptBlock(data, i, dst, i);
        }
        return dst;
    }

    /**
     * Decryption counterpart of ecbEncrypt, with the same length rule.
     */
    private byte[] ecbDecrypt(final byte[] key, final byte[] data) throws AlgorithmException {
        int len = data.length;
        byte[] dst = new byte[len];
        if (len % 16 != 0) {
            throw new NotSupportedException();
        }
        for (int i = 0; i < len; i += 16) {
            decryptBlock(data, i, dst, i);
        }
        return dst;
    }

    @Override
    public void init(final int opMode, KeyIvPair params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // initMode reads the keyBytes and iv fields, so setParams runs first.
        setParams(params);
        initMode(opMode);
    }

    /**
     * Re-validates keyBytes and iv through setKey, empties the block buffer and replaces
     * cipherState, so any data fed to a previous operation is discarded.
     */
    public void initMode(final int opMode) throws InvalidKeyException, InvalidAlgorithmParameterException {
        flags = opMode;
        setKey(opMode, keyBytes, iv);
        // generate preKey for the process method
        final byte preKey[] = new byte[16];

        // preKey takes the first 16 bytes of iv when MDBUtils.isExist(iv) holds; setKey has
        // already rejected shorter IVs in that case. Otherwise preKey keeps its zero bytes.
        if (MDBUtils.isExist(iv)) {
            for (int i = 0; i < 16; i++) {
                preKey[i] = iv[i];
            }
        }

        buffer.reset();
        cipherState = new ChainWrapper(this, preKey);
    }


    /**
     * The key length alone sets the size: 16, 24 or 32 bytes give 128, 192 or 256 bits, e.g. 24
     * bytes -> 192 bits -> 14 rounds. The iv reference is stored as given.
     */
    public void setKey(final int opMode, final byte[] masterKey, final byte[] iv) throws AlgorithmException {

        int keySize = masterKey.length * 8;
        if (keySize == 128 || keySize == 192 || keySize == 256) {
        } else {
            throw new AlgorithmException("keySize=" + keySize);
        }

        // Accepts an iv for which MDBUtils.isExist is false, or one of at least 16 bytes.
        if (!MDBUtils.isExist(iv) || iv.length >= 16) {
        } else {
            throw new AlgorithmException("ivSize=" + iv.length * 8);
        }

        flags = opMode;

        this.iv = iv;

        // setKeySize clears the round keys before setMasterKey stores the new key, so process
        // rebuilds them.
        setKeySize(keySize);
        setMasterKey(masterKey);
    }

    /**
     * Runs one chunk through the chaining set by mode in the direction set by flags. doDePadding
     * pads before encryption or unpads after decryption; without it, the data length must already
     * be a multiple of 16.
     */
    public byte[] process(final byte[] iv, final byte[] data, final boolean doDePadding) throws AlgorithmException {
        byte[] returnData = null;

        if (keySize == 0) {
            throw new AlgorithmException("keySize");
        }
        if (keyBytes == null) {
            throw new AlgorithmException("masterKey");
        }
        // Derives both schedules if either is missing; resetKeys at the end makes this happen on
        // every call.
        if (encKeys == null || decKeys == null) {
            prepareKeys();
        }

        // opmode 1 = encrypt; mode 1 = CBC, 2 = ECB
        if (flags == 1) {
            switch (mode) {
                case 1:
                    returnData = cbcEncrypt(iv, keyBytes, doDePadding ? pad(data) : data);
                    break;
                case 2:
                    returnData = ecbEncrypt(keyBytes, doDePadding ? pad(data) : data);
                    break;
                default:
                    throw new NotSupportedException("Unsupported Block cipher mode of operation.");
            }
        } else {
            // Ciphertext must be whole blocks whether or not padding is used; any padding is
            // removed only after decryption.
            if (data.length % 16 != 0) {
                throw new AlgorithmException("Invalid encrypted data. - legnth=" + data.length + ",opmode=" + flags);
            }

            switch (mode) {
                case 1:
                    returnData = doDePadding ? unpad(cbcDecrypt(iv, keyBytes, data)) : cbcDecrypt(iv, keyBytes, data);
                    break;
                case 2:
                    returnData = doDePadding ? unpad(ecbDecrypt(keyBytes, data)) : ecbDecrypt(keyBytes, data);
                    break;
                default:
                    throw new NotSupportedException("Unsupported Block cipher mode of operation.");
            }
        }

        // Clears the round keys so the next call derives them again from keyBytes.
        resetKeys();

        return returnData;
    }

    /**
     * Big-endian, with i0 as the top byte. Masking with 0xFF stops sign extension: bytes 0x01,
     * 0x80, 0x00, 0xFF give 0x018000FF rather than a word spoiled by 0xFFFFFF80. XOR acts as OR
     * because the shifted bytes never overlap.
     */
    private static int packWord(byte i0, byte i1, byte i2, byte i3) {
        return ((i0 & 0xFF) << 24) ^ ((i1 & 0xFF) << 16) ^ ((i2 & 0xFF) << 8) ^ (i3 & 0xFF);
    }

    /**
     * @param i : a word that will be applied diffusion layer
     */
    private static int mixWord(int i) {
        // The byte mixing of the T tables without the S-boxes: each result byte is the XOR of the
        // other three input bytes, e.g. 0x01020304 -> 0x05060700.
        return (0x00010101 * ((i >>> 24) & 0xff))
                ^ (0x01000101 * ((i >>> 16) & 0xff))
                ^ (0x01010001 * ((i >>> 8) & 0xff))
                ^ (0x01010100 * ((i) & 0xff));
    }

    /**
     * swap bytes in halves
     */
    private static final int swapBytesInHalves(final int i) {
        // e.g. 0xAABBCCDD -> 0xBBAADDCC.
        return ((i << 8) & 0xff00ff00) ^ ((i >>> 8) & 0x00ff00ff);
    }

    /**
     * swap halves in word
     */
    private static final int swapHalves(final int i) {
        // e.g. 0xAABBCCDD -> 0xCCDDAABB.
        return ((i << 16) & 0xffff0000) ^ ((i >>> 16) & 0x0000ffff);
    }

    /**
     * reverse the byte order of a word
     */
    private static final int rotateWordBytes(final int i) {
        // e.g. 0xAABBCCDD -> 0xDDCCBBAA.
        return ((i & 0x000000ff) << 24)
                ^ ((i & 0x0000ff00) << 8)
                ^ ((i & 0x00ff0000) >>> 8)
                ^ ((i & 0xff000000) >>> 24);
    }

    /**
     * Stores key XOR (newKey rotated right by 'rotate' bits) at rotKey[kPos]
     */
    private static final void rotateKey(int[] key, int[] newKey, int rotate, int[] rotKey, int kPos) {

        // rw selects the word offset and r8 the bit shift, e.g. rotate 19 -> rw 4, r8 19, rs 13,
        // so word 0 = newKey[0] >>> 19 ^ newKey[3] << 13; rotate 67 -> rw 2, r8 3. Java masks int
        // shift counts to five bits, so rotate must not be a multiple of 32, or rs would be 32 and
        // << rs would not shift. 19, 31, 67, 97 and 109 all meet this.
        int rw = 4 - (rotate / 32);
        int r8 = rotate % 32;
        int rs = 32 - r8;

        rotKey[kPos] = key[0] ^ (newKey[rw % 4] >>> r8) ^ (newKey[(rw + 3) % 4] << rs);
        rotKey[kPos + 1] = key[1] ^ (newKey[(rw + 1) % 4] >>> r8) ^ (newKey[rw % 4] << rs);
        rotKey[kPos + 2] = key[2] ^ (newKey[(rw + 2) % 4] >>> r8) ^ (newKey[(rw + 1) % 4] << rs);
        rotKey[kPos + 3] = key[3] ^ (newKey[(rw + 3) % 4] >>> r8) ^ (newKey[(rw + 2) % 4] << rs);
    }

    /**
     * Applies the odd-round diffusion to the four words at kPos (mixWord plus encryptCore's XOR
     * chain and shuffles, without S-boxes) and writes them to rotKey at outPos. Source and
     * destination may be the same array, because all four inputs are read before any output is
     * written.
     */
    private static final void diffusionLayer(int[] key, int kPos, int[] rotKey, int outPos) {

        int x0, x1, x2, x3;

        int t0, t1, t2, t3;

        t0 = mixWord(key[kPos]);
        t1 = mixWord(key[kPos + 1]);
        t2 = mixWord(key[kPos + 2]);
        t3 = mixWord(key[kPos + 3]);

        x0 = t1 ^ t2;
        x1 = t2 ^ t3;
        x2 = t0 ^ x0;
        x3 = t3 ^ x0;
        x1 = x1 ^ x2;

        t0 = swapBytesInHalves(x0 ^ x1);
        t1 = swapHalves(x1);
        t2 = rotateWordBytes(x3);
        t3 = t0 ^ t1;
        t1 = t1 ^ t2;

        x0 = x2 ^ t3;
        x3 = t2 ^ t3;
        x2 = t1 ^ x0;
        x1 = t3 ^ x2;

        rotKey[outPos] = x0;
        rotKey[outPos + 1] = x1;
        rotKey[outPos + 2] = x2;
        rotKey[outPos + 3] = x3;
    }

    /**
     * Exchanges the four-word round keys that start at i and j.
     */
    private static final void swapWords(int[] rotKey, int i, int j) {
        int buf = 0;
        for (int k = 0; k < 4; k++) {
            buf = rotKey[i + k];
            rotKey[i + k] = rotKey[j + k];
            rotKey[j + k] = buf;
        }
    }

    /**
     * The order matters: key i is diffused into temp before key j's diffused value overwrites
     * position i, and temp then goes to position j. This swaps and diffuses both keys with only
     * one buffer.
     */
    private static final void swapKeyHalves(int[] rotKey, int i, int j, int[] temp) {

        diffusionLayer(rotKey, i, temp, 0);
        diffusionLayer(rotKey, j, rotKey, i);
        rotKey[j] = temp[0];
        rotKey[j + 1] = temp[1];
        rotKey[j + 2] = temp[2];
        rotKey[j + 3] = temp[3];

    }

    /**
     * Sets the algorithm's key material from a byte array or a SecretKeySpec.
     * A byte array also sets the key size from its length.
     *
     * @param key the key bytes or a SecretKeySpec
     */
    public void setKey(Object key) {
        // A byte array also resets the key size from its length. A SecretKeySpec keeps the current
        // size, so its encoded key must have at least keySize / 8 bytes. Any other type throws
        // NotSupportedException, with the object's toString in the message.
        if (!MDBUtils.isExist(key)) {
            throw new NullPointerException();
        } else if (key instanceof byte[]) {
            byte[] keyMaterial = (byte[]) key;

            setKeySize((keyMaterial.length) * 8);
            setMasterKey(keyMaterial);
        } else if (key instanceof SecretKeySpec) {
            setMasterKey(((SecretKeySpec) key).getEncoded());
        } else {
            throw new NotSupportedException("It does not support the argument type - " + key.toString());
        }
    }

    /**
     * A full buffer is processed, without padding, only when more bytes arrive. The last block,
     * full or partial, therefore stays in buffer for doFinal to pad or unpad. fill's return value
     * is taken as the number of bytes consumed.
     */
    public byte[] transform(final byte[] enc, int offset, int enc_len) throws IllegalStateException {
        if (cipherState instanceof KeyBytesProvider) {
            byte[] iv = ((KeyBytesProvider) cipherState).getKeyBytes();

            ByteArrayOutputStream bout = new ExactOutputStream(this, enc_len);
            try {
                while (enc_len > 0) {
                    // If the buffer starts empty and fill takes up to 16 bytes, 40 input bytes
                    // produce 32 output bytes and leave 8 buffered, while exactly 32 produce 16
                    // and leave 16.
                    if (buffer.isFull()) {
                        bout.write(process(iv, buffer.takeBytes(), false));
                    }
                    int filled = buffer.fill(enc, offset, enc_len);
                    enc_len -= filled;
                    offset += filled;
                }

            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            return bout.toByteArray();
        } else {
            throw new InvalidRoundKeyException();
        }
    }

    public byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        if (cipherState instanceof KeyBytesProvider) {
            byte[] iv = ((KeyBytesProvider) cipherState).getKeyBytes();

            // postLen counts what transform left behind: a partial block or a whole final block
            // that was held back.
            int postLen = buffer.size();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(postLen);

            // An empty last block is still padded when encrypting with a padding.
            if (postLen > 0 || (flags == 1 && padding != 4)) {
                try {
                    byte[] encBlock = process(iv, buffer.takeBytes(), true);
                    byteStream.write(encBlock);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
            return byteStream.toByteArray();
        } else {
            throw new InvalidRoundKeyException();
        }
    }

    @Override
    protected void streamCrypt(final int opMode, final InputStream in, final OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {

        // Resets the buffer and chaining state first, then applies the transform and doFinal
        // pattern to the stream: each full block waits until more bytes arrive, and the last goes
        // through process with padding handling.
        initMode(opMode);

        if (cipherState instanceof KeyBytesProvider) {
            byte[] iv = ((KeyBytesProvider) cipherState).getKeyBytes();

            // Neither stream is closed here; finally only flushes the output wrapper, so in and
            // out stay with the caller.
            BufferedInputStream bin = new BufferedInputStream(in, 4096);
            BufferedOutputStream bout = new BufferedOutputStream(out, 4096);

            try {
                byte[] b_arrays = new byte[4096];
                int buffered = 0;

                // read returns -1 at end of stream, which ends the loop. Each chunk may be any
                // length up to 4096 and is fed to buffer piece by piece.
                while ((buffered = bin.read(b_arrays)) > 0) {
                    int dataOffset = 0;
                    while (buffered > 0) {
                        if (buffer.isFull()) {
                            bout.write(process(iv, buffer.takeBytes(), false));
                        }
                        int filled = buffer.fill(b_arrays, dataOffset, buffered);
                        buffered -= filled;
                        dataOffset += filled;
                    }
                }

                // The same final-block rule as doFinal: an empty buffer still produces output when
                // encrypting with padding other than 4.
                if (buffer.size() > 0 || (flags == 1 && padding != 4)) {
                    bout.write(process(iv, buffer.takeBytes(), true));
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                if (bout != null) {
                    bout.flush();
                }
            }
        } else {
            throw new InvalidRoundKeyException();
        }

    }

    protected byte[] crypt(final int opMode, final byte[] enc) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
        // A null input is treated as zero bytes.
        return crypt(opMode, enc, 0, enc != null ? enc.length : 0);
    }

    protected byte[] crypt(final int opMode, final byte[] enc, final int offset, final int len) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {

        initMode(opMode);

        // Capacity estimate: when encrypting, len rounded up to the next full block with at least
        // one extra byte, e.g. 32 -> 48 and 20 -> 32; when decrypting, len.
        ExactOutputStream bout = new ExactOutputStream(this, (enc != null ? (flags == 1 ? len + (blockSize - (len % blockSize)) : len) : 0));
        // transform emits every block except the last, and doFinal completes it, so both writes
        // are needed in this order.
        bout.write(transform(enc, offset, len));
        bout.write(doFinal());
        return bout.toByteArray();
    }

}
