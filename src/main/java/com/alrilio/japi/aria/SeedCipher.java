/*
 * Encrypts and decrypts with the SEED 128-bit block cipher in CBC or ECB mode, on top of the
 * buffering and padding that PaddedCipherSpi supplies. A key and IV are stored first, through
 * setParams or setKey and setIv. initCipher then rewinds the CBC chain, expands the key into 32
 * round-key words and empties the block buffer. transform feeds input through a 16-byte buffer and
 * encrypts every full block except the last one held, and doFinal pads or unpads that last block.
 * crypt and streamCrypt run that whole sequence for an array or a stream. The fields iv2, roundKey
 * and the inherited buffer carry state between these calls, so one instance handles one operation
 * at a time.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.MDBUtils;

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
 * Each operation reads and writes the instance fields iv2, roundKey and the inherited buffer, so
 * two operations interleaved on one instance would corrupt each other's chain and buffered bytes.
 */
final class SeedCipher extends PaddedCipherSpi {
    /**
     * Running CBC chain value, stored as four big-endian words. The CBC methods overwrite it after
     * every block, so a later transform call continues the same chain.
     */
    private int[] iv2        = new int[4];
    /**
     * Copy of the IV most recently given to setIv. restoreIv copies it back into iv2 so that every
     * initCipher restarts the chain from the original IV.
     */
    private int[] saveIv     = new int[4];
    /**
     * Thirty-two round-key words, two per round. expandKey fills them, and initCipher must run
     * before any block method reads them.
     */
    private int[] roundKey   = null;

    public SeedCipher() {
        // A block size of 16 matches the fixed 16-byte packing that every block method below uses.
        this.blockSize      = 16;
        this.algorithmName  = "SEED";
        this.buffer         = new BlockBuffer(blockSize);
    }

    /**
     * Rewinds the CBC chain to the saved IV and drops the old round keys before initCipher expands
     * the current key.
     */
    private void restoreIv() {
        roundKey = null;
        for(int i=0; i<4; ++i)
            iv2[i] = saveIv[i];
    }

    /**
     * Stores the parameters before initCipher runs, because initCipher reads keyBytes and iv.
     */
    public void init(int mode, KeyIvPair param) throws InvalidKeyException, InvalidAlgorithmParameterException {
        setParams(param);
        initCipher(mode); 
    }
    /**
     * The mode argument becomes flags, so 1 selects encryption and any other value selects
     * decryption. This method can be called again without new parameters to restart with the same
     * key and IV.
     */
    public void initCipher(int mode) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.restoreIv();
        this.flags = mode;
        // expandKey writes the roundKey field itself and also returns it, so this assignment
        // stores the same array. A null key or one shorter than 16 bytes throws at this point.
        this.roundKey = expandKey(keyBytes);
        // When the inherited iv is set, setIv reloads both iv2 and saveIv from it, which replaces
        // the value that restoreIv just copied.
        if (iv != null) this.setIv(iv);
        // Drops any bytes left in the buffer from an earlier operation, so they cannot leak into
        // this one.
        buffer.reset();
    }

    // flags 1 encrypts, anything else decrypts; mode 1 is CBC, mode 2 is ECB
    private final byte[] cryptBlock(byte[] data, boolean isFinal) throws AlgorithmException {
        byte[] buffer = null;
        if(this.flags == 1) {
            if(mode == 1) {
                // Only the final call pads. Non-final calls always receive one full 16-byte block
                // taken from the buffer.
                buffer = this.encryptCbc(isFinal ? this.pad(data) : data);
            } else if(mode == 2) {
                buffer = this.encryptEcb(isFinal ? this.pad(data) : data);
            } else throw new NotSupportedException("Unsupported Block cipher mode of operation.");

        } else {
            // Ciphertext must be whole blocks. For example, a 20-byte final chunk fails here
            // before any block is decrypted.
            if(data.length % 16 != 0)
                throw new AlgorithmException("Invalid encrypted data.");
            else if(mode == 1) {
                // On the final call, unpadding runs after decryption, because the padding is
                // inside the ciphertext.
                buffer = isFinal ? this.unpad(this.decryptCbc(data)) : this.decryptCbc(data);
            } else if(mode == 2) {
                buffer = isFinal ? this.unpad(this.decryptEcb(data)) : this.decryptEcb(data);
            } else throw new NotSupportedException("Unsupported Block cipher mode of operation.");
        }
        return buffer;
    }

    /**
     * Builds 16 rounds of two words each from the first 16 key bytes. Each round packs the current
     * key bytes into four big-endian words, mixes them with that round's kc constant, passes two
     * results through the byte-wise G lookup, and then rotates one half of the key array in place.
     */
    private int[] expandKey(byte[] key) throws AlgorithmException {
        int[] k0, k1;

        // The field is replaced before the key check runs, so a rejected key still leaves roundKey
        // holding a fresh array.
        roundKey = new int[32];

        // Bytes after index 15 are never read, so a longer key behaves the same as its first 16
        // bytes.
        if(key == null || key.length < 16)
            throw new AlgorithmException("Invalid user key");

        for(int i=0;i<16;i++) {
            k0 = new int[4];
            k1 = new int[4];
            int[] t0 = new int[4];

            // Packs the key big-endian, so key[0] becomes the high byte of k0[0]. The packing runs
            // again every round because the rotations below change the array.
            k0[0] = (key[ 0] & 0xff) << 24;
            k0[0] |= (key[ 1] & 0xff) << 16;
            k0[0] |= (key[ 2] & 0xff) << 8;
            k0[0] |= key[ 3] & 0xff;
            k0[1] = (key[ 4] & 0xff) << 24;
            k0[1] |= (key[ 5] & 0xff) << 16;
            k0[1] |= (key[ 6] & 0xff) << 8;
            k0[1] |= key[ 7] & 0xff;
            k0[2] = (key[ 8] & 0xff) << 24;
            k0[2] |= (key[ 9] & 0xff) << 16;
            k0[2] |= (key[10] & 0xff) << 8;
            k0[2] |= key[11] & 0xff;
            k0[3] = (key[12] & 0xff) << 24;
            k0[3] |= (key[13] & 0xff) << 16;
            k0[3] |= (key[14] & 0xff) << 8;
            k0[3] |= key[15] & 0xff;

            t0[0] = k0[0];
            t0[1] = k0[1];
            t0[2] = k0[2];
            t0[3] = k0[3];
            // These are 32-bit additions and subtractions that wrap: t0[0] = k0[0] + k0[2] - kc[i]
            // and t0[1] = k0[1] - k0[3] + kc[i].
            t0[0] += t0[2];
            t0[0] -= kc[i];
            t0[1] -= t0[3];
            t0[1] += kc[i];

            // G function: each byte of the word indexes one table, s0 for the low byte up to s3
            // for the high byte. The four results are XORed. Masking with 255 keeps every index
            // within 0..255.
            k1[0] = s0[t0[0] & 255];
            k1[0] ^= s1[t0[0] >>> 8 & 255];
            k1[0] ^= s2[t0[0] >>> 16 & 255];
            k1[0] ^= s3[t0[0] >>> 24 & 255];

            k1[1] = s0[t0[1] & 255];
            k1[1] ^= s1[t0[1] >>> 8 & 255];
            k1[1] ^= s2[t0[1] >>> 16 & 255];
            k1[1] ^= s3[t0[1] >>> 24 & 255];

            // Round i fills words 2i and 2i+1. For example, i = 0 gives words 0 and 1, and i = 15
            // gives words 30 and 31.
            roundKey[i*2 ] = k1[0];
            roundKey[i*2+1] = k1[1];
            // rotate one half of the key by a byte, alternating halves
            if (i%2 == 0) {
                // On even rounds, bytes 0..7 rotate right by one byte, so b0..b7 becomes
                // b7,b0,...,b6. After the eighth even round this half is back in its original
                // order.
                byte tmp = key[7];
                key[7] = key[6];
                key[6] = key[5];
                key[5] = key[4];
                key[4] = key[3];
                key[3] = key[2];
                key[2] = key[1];
                key[1] = key[0];
                key[0] = tmp;
            } else {
                // On odd rounds, bytes 8..15 rotate left by one byte. Eight such rotations across
                // the 16 rounds restore this half as well, so the caller's key array holds its
                // original bytes again on return.
                byte tmp = key[8];
                key[8] = key[9];
                key[9] = key[10];
                key[10] = key[11];
                key[11] = key[12];
                key[12] = key[13];
                key[13] = key[14];
                key[14] = key[15];
                key[15] = tmp;
            }
        }
        return roundKey;
    }

    /**
     * Encrypts one block in place over 16 Feistel rounds. (t0,t1) is the left half and (t2,t3) the
     * right half. Each round keys the right half, runs it through three G lookups joined by
     * wrapping additions, and XORs the result into the left half.
     */
    private void encryptBlock(int[] in) {
        int t0, t1, t2, t3, i = 0;
        int[] keyMatrix = new int[2];

        t0 = in[0];
        t1 = in[1];
        t2 = in[2];
        t3 = in[3];

        // i advances by two inside each round, so the loop runs exactly 16 rounds over key words
        // 0..31.
        while(i < 32) {
            int r0 = t2 ^ roundKey[i++];
            // r1 is keyed with the second round word and then XORed with r0, so both halves of the
            // right side feed the first G lookup.
            int r1 = t3 ^ roundKey[i++] ^ r0;

            int g0 = s0[r1 & 255] ^ s1[r1 >>> 8 & 255] ^ s2[r1 >>> 16 & 255] ^ s3[r1 >>> 24 & 255];
            int sum0 = r0 + g0;
            int g1 = s0[sum0 & 255] ^ s1[sum0 >>> 8 & 255] ^ s2[sum0 >>> 16 & 255] ^ s3[sum0 >>> 24 & 255];
            int sum1 = g0 + g1;
            int g2 = s0[sum1 & 255] ^ s1[sum1 >>> 8 & 255] ^ s2[sum1 >>> 16 & 255] ^ s3[sum1 >>> 24 & 255];

            // The addition g1 + g2 wraps modulo 2^32 before the XOR into t0.
            t0 ^= g1 + g2;
            t1 ^= g2;

            // swap the halves after every round but the last
            if(i < 31) {
                // After the first fifteen rounds i holds 2, 4, ..., 30, so the halves swap. After
                // the sixteenth round i is 32, the test fails, and the swap is skipped.
                keyMatrix[0] = t2;
                keyMatrix[1] = t3;
                t2 = t0;
                t3 = t1;
                t0 = keyMatrix[0];
                t1 = keyMatrix[1];
            }
        }

        in[2] = t2;
        // Writes the result back into the caller's array, which the CBC and ECB methods then
        // unpack into bytes.
        in[3] = t3;
        in[0] = t0;
        in[1] = t1;
    }

    /**
     * Inverts encryptBlock by running the same round function with the round-key pairs in reverse
     * order: (30,31) first and (0,1) last.
     */
    private void decryptBlock(int[] in) {
        int t0, t1, t2, t3, i = 31, subKey[] = new int[2];

        t0 = in[0];
        t1 = in[1];
        t2 = in[2];
        t3 = in[3];

        while(i > 0) {
            // Reads word 31 and then word 30, which leaves i at 29. Each round consumes one pair
            // from the top down.
            int r1 = t3 ^ roundKey[i--];
            int r0 = t2 ^ roundKey[i--];
            // mixed equals r1 in encryptBlock: the second keyed word XORed with the first.
            int mixed = r1 ^ r0;

            int g0 = s0[mixed & 255] ^ s1[mixed >>> 8 & 255] ^ s2[mixed >>> 16 & 255] ^ s3[mixed >>> 24 & 255];
            int sum0 = r0 + g0;
            int g1 = s0[sum0 & 255] ^ s1[sum0 >>> 8 & 255] ^ s2[sum0 >>> 16 & 255] ^ s3[sum0 >>> 24 & 255];
            int sum1 = g0 + g1;
            int g2 = s0[sum1 & 255] ^ s1[sum1 >>> 8 & 255] ^ s2[sum1 >>> 16 & 255] ^ s3[sum1 >>> 24 & 255];

            t0 ^= g1 + g2;
            t1 ^= g2;

            // After the rounds, i holds 29, 27, ..., 1 and then -1 after the sixteenth round, so
            // the final swap is skipped just as in encryption.
            if(i > 0) {
                subKey[0] = t2;
                subKey[1] = t3;
                t2 = t0;
                t3 = t1;
                t0 = subKey[0];
                t1 = subKey[1];
            }
        }

        in[2] = t2;
        in[3] = t3;
        in[0] = t0;
        in[1] = t1;
    }

    /**
     * Encrypts whole 16-byte blocks in CBC mode. Each plaintext block is XORed with the previous
     * ciphertext block, or with iv2 for the first block, and then encrypted.
     */
    private byte[] encryptCbc(byte[] in) {
        int t0, t1, t2, t3, s2[] = new int[4];

        byte[] out = new byte[in.length];
        // Input that is not a multiple of 16 is rejected. An empty input runs no rounds, returns
        // an empty array and leaves iv2 unchanged.
        if(out.length % 16 != 0) throw new NotSupportedException();
        // The chain begins at iv2, which is either the restored IV or the last ciphertext block
        // from an earlier call after the same initCipher.
        s2[0] = iv2[0];
        s2[1] = iv2[1];
        s2[2] = iv2[2];
        s2[3] = iv2[3];

        for(int step=0; step < out.length ; step+= 16) {
            int[] s1 = new int[4];

            // Packs 16 bytes into four big-endian words, the same layout that setIv and expandKey
            // use.
            s1[0] = (in[step   ] & 0xff) << 24 | (in[step+ 1] & 0xff) << 16
                  | (in[step+ 2] & 0xff) <<  8 | in[step+ 3] & 0xff;
            s1[1] = (in[step+ 4] & 0xff) << 24 | (in[step+ 5] & 0xff) << 16
                  | (in[step+ 6] & 0xff) <<  8 | in[step+ 7] & 0xff;
            s1[2] = (in[step+ 8] & 0xff) << 24 | (in[step+ 9] & 0xff) << 16
                  | (in[step+10] & 0xff) <<  8 | in[step+11] & 0xff;
            s1[3] = (in[step+12] & 0xff) << 24 | (in[step+13] & 0xff) << 16
                  | (in[step+14] & 0xff) <<  8 | in[step+15] & 0xff;

            // XORs the plaintext with the chain value in place. After this step s1 holds the input
            // that encryptBlock will encrypt.
            t0 = s1[0] ^= s2[0];
            t1 = s1[1] ^= s2[1];
            t2 = s1[2] ^= s2[2];
            t3 = s1[3] ^= s2[3];

            encryptBlock(s1);

            // The new ciphertext block becomes the chain value for the next block.
            s2[0] = t0 = s1[0];
            s2[1] = t1 = s1[1];
            s2[2] = t2 = s1[2];
            s2[3] = t3 = s1[3];

            // Saving the chain into iv2 on every block means that splitting the data across
            // several transform calls produces the same bytes as one call.
            iv2[0] = t0;
            iv2[1] = t1;
            iv2[2] = t2;
            iv2[3] = t3;

            // Unpacks each word big-endian into out, which reverses the packing done above.
            out[step   ] = (byte)(s1[0] >> 24 & 0xff);
            out[step+ 1] = (byte)(s1[0] >> 16 & 0xff);
            out[step+ 2] = (byte)(s1[0] >>  8 & 0xff);
            out[step+ 3] = (byte)(s1[0]       & 0xff);

            out[step+ 4] = (byte)(s1[1] >> 24 & 0xff);
            out[step+ 5] = (byte)(s1[1] >> 16 & 0xff);
            out[step+ 6] = (byte)(s1[1] >>  8 & 0xff);
            out[step+ 7] = (byte)(s1[1]       & 0xff);

            out[step+ 8] = (byte)(s1[2] >> 24 & 0xff);
            out[step+ 9] = (byte)(s1[2] >> 16 & 0xff);
            out[step+10] = (byte)(s1[2] >>  8 & 0xff);
            out[step+11] = (byte)(s1[2]       & 0xff);

            out[step+12] = (byte)(s1[3] >> 24 & 0xff);
            out[step+13] = (byte)(s1[3] >> 16 & 0xff);
            out[step+14] = (byte)(s1[3] >>  8 & 0xff);
            out[step+15] = (byte)(s1[3]       & 0xff);
        }
        return out;
    }

    /**
     * Decrypts whole 16-byte blocks in CBC mode. Each decrypted block is XORed with the previous
     * ciphertext block, or with iv2 for the first block.
     */
    private byte[] decryptCbc(byte[] in) throws AlgorithmException {
        int t0, t1, t2, t3, s2[] = new int[4];
        byte[] out = new byte[in.length];
        if(out.length % 16 != 0) throw new NotSupportedException();
        s2[0] = iv2[0];
        s2[1] = iv2[1];
        s2[2] = iv2[2];
        s2[3] = iv2[3];
        for(int step=0; step < out.length; step+= 16) {
            int[] s1 = new int[4];

            s1[0] = (in[step   ] & 0xff) << 24 | (in[step+ 1] & 0xff) << 16
                  | (in[step+ 2] & 0xff) <<  8 | in[step+ 3] & 0xff;
            s1[1] = (in[step+ 4] & 0xff) << 24 | (in[step+ 5] & 0xff) << 16
                  | (in[step+ 6] & 0xff) <<  8 | in[step+ 7] & 0xff;
            s1[2] = (in[step+ 8] & 0xff) << 24 | (in[step+ 9] & 0xff) << 16
                  | (in[step+10] & 0xff) <<  8 | in[step+11] & 0xff;
            s1[3] = (in[step+12] & 0xff) << 24 | (in[step+13] & 0xff) << 16
                  | (in[step+14] & 0xff) <<  8 | in[step+15] & 0xff;

            // Keeps the ciphertext words before decryptBlock overwrites s1 in place. Without this
            // copy the next block's chain value would be lost.
            t0 = s1[0];
            t1 = s1[1];
            t2 = s1[2];
            t3 = s1[3];

            decryptBlock(s1);

            // Undoes the XOR applied during encryption, using the previous ciphertext block or the
            // IV.
            s1[0] ^= s2[0];
            s1[1] ^= s2[1];
            s1[2] ^= s2[2];
            s1[3] ^= s2[3];

            // The saved ciphertext becomes the chain for the next block and is stored in iv2 for
            // the next call.
            s2[0] = iv2[0] = t0;
            s2[1] = iv2[1] = t1;
            s2[2] = iv2[2] = t2;
            s2[3] = iv2[3] = t3;

            out[step   ] = (byte)(s1[0] >> 24 & 0xff);
            out[step+ 1] = (byte)(s1[0] >> 16 & 0xff);
            out[step+ 2] = (byte)(s1[0] >>  8 & 0xff);
            out[step+ 3] = (byte)(s1[0]       & 0xff);

            out[step+ 4] = (byte)(s1[1] >> 24 & 0xff);
            out[step+ 5] = (byte)(s1[1] >> 16 & 0xff);
            out[step+ 6] = (byte)(s1[1] >>  8 & 0xff);
            out[step+ 7] = (byte)(s1[1]       & 0xff);

            out[step+ 8] = (byte)(s1[2] >> 24 & 0xff);
            out[step+ 9] = (byte)(s1[2] >> 16 & 0xff);
            out[step+10] = (byte)(s1[2] >>  8 & 0xff);
            out[step+11] = (byte)(s1[2]       & 0xff);

            out[step+12] = (byte)(s1[3] >> 24 & 0xff);
            out[step+13] = (byte)(s1[3] >> 16 & 0xff);
            out[step+14] = (byte)(s1[3] >>  8 & 0xff);
            out[step+15] = (byte)(s1[3]       & 0xff);
        }
        return out;
    }

    /**
     * Encrypts each 16-byte block on its own, with no chaining. iv2 is neither read nor changed,
     * so identical plaintext blocks give identical ciphertext blocks.
     */
    private byte[] encryptEcb(byte[] in) {
        int[] s1;
        byte[] out = new byte[in.length];
        if(out.length % 16 != 0) throw new NotSupportedException();
        for(int step=0; step < out.length ; step+=16) {
            s1 = new int[4];
            s1[0] = (in[step   ] & 0xff) << 24 | (in[step+ 1] & 0xff) << 16
                  | (in[step+ 2] & 0xff) <<  8 | in[step+ 3] & 0xff;
            s1[1] = (in[step+ 4] & 0xff) << 24 | (in[step+ 5] & 0xff) << 16
                  | (in[step+ 6] & 0xff) <<  8 | in[step+ 7] & 0xff;
            s1[2] = (in[step+ 8] & 0xff) << 24 | (in[step+ 9] & 0xff) << 16
                  | (in[step+10] & 0xff) <<  8 | in[step+11] & 0xff;
            s1[3] = (in[step+12] & 0xff) << 24 | (in[step+13] & 0xff) << 16
                  | (in[step+14] & 0xff) <<  8 | in[step+15] & 0xff;

            encryptBlock(s1);

            out[step   ] = (byte)(s1[0] >> 24 & 0xff);
            out[step+ 1] = (byte)(s1[0] >> 16 & 0xff);
            out[step+ 2] = (byte)(s1[0] >>  8 & 0xff);
            out[step+ 3] = (byte)(s1[0]       & 0xff);

            out[step+ 4] = (byte)(s1[1] >> 24 & 0xff);
            out[step+ 5] = (byte)(s1[1] >> 16 & 0xff);
            out[step+ 6] = (byte)(s1[1] >>  8 & 0xff);
            out[step+ 7] = (byte)(s1[1]       & 0xff);

            out[step+ 8] = (byte)(s1[2] >> 24 & 0xff);
            out[step+ 9] = (byte)(s1[2] >> 16 & 0xff);
            out[step+10] = (byte)(s1[2] >>  8 & 0xff);
            out[step+11] = (byte)(s1[2]       & 0xff);

            out[step+12] = (byte)(s1[3] >> 24 & 0xff);
            out[step+13] = (byte)(s1[3] >> 16 & 0xff);
            out[step+14] = (byte)(s1[3] >>  8 & 0xff);
            out[step+15] = (byte)(s1[3]       & 0xff);
        }
        return out;
    }

    /**
     * Decrypts each 16-byte block on its own, with the same packing as decryptCbc but with no
     * chain to XOR in.
     */
    private byte[] decryptEcb(byte[] in) throws AlgorithmException {
        byte[] out;
        int s1[];
        out = new byte[in.length];
        if(out.length % 16 != 0) throw new NotSupportedException();
        for(int step=0; step < out.length; step+= 16) {
            s1 = new int[4];
            s1[0] = (in[step   ] & 0xff) << 24 | (in[step+ 1] & 0xff) << 16
                  | (in[step+ 2] & 0xff) <<  8 | in[step+ 3] & 0xff;
            s1[1] = (in[step+ 4] & 0xff) << 24 | (in[step+ 5] & 0xff) << 16
                  | (in[step+ 6] & 0xff) <<  8 | in[step+ 7] & 0xff;
            s1[2] = (in[step+ 8] & 0xff) << 24 | (in[step+ 9] & 0xff) << 16
                  | (in[step+10] & 0xff) <<  8 | in[step+11] & 0xff;
            s1[3] = (in[step+12] & 0xff) << 24 | (in[step+13] & 0xff) << 16
                  | (in[step+14] & 0xff) <<  8 | in[step+15] & 0xff;

            decryptBlock(s1);

            out[step   ] = (byte)(s1[0] >> 24 & 0xff);
            out[step+ 1] = (byte)(s1[0] >> 16 & 0xff);
            out[step+ 2] = (byte)(s1[0] >>  8 & 0xff);
            out[step+ 3] = (byte)(s1[0]       & 0xff);

            out[step+ 4] = (byte)(s1[1] >> 24 & 0xff);
            out[step+ 5] = (byte)(s1[1] >> 16 & 0xff);
            out[step+ 6] = (byte)(s1[1] >>  8 & 0xff);
            out[step+ 7] = (byte)(s1[1]       & 0xff);

            out[step+ 8] = (byte)(s1[2] >> 24 & 0xff);
            out[step+ 9] = (byte)(s1[2] >> 16 & 0xff);
            out[step+10] = (byte)(s1[2] >>  8 & 0xff);
            out[step+11] = (byte)(s1[2]       & 0xff);

            out[step+12] = (byte)(s1[3] >> 24 & 0xff);
            out[step+13] = (byte)(s1[3] >> 16 & 0xff);
            out[step+14] = (byte)(s1[3] >>  8 & 0xff);
            out[step+15] = (byte)(s1[3]       & 0xff);
        }
        return out;
    }

    /**
     * Loads a 16-byte IV as four big-endian words. A null IV raises NullPointerException, and any
     * other length raises AlgorithmException.
     */
    public void setIv(byte[] iv) throws AlgorithmException {
        if(iv == null) throw new NullPointerException("initial vector is empty.");
        if(iv.length != 16) throw new AlgorithmException("Invalid initial vector");
        iv2[0] = ((int)iv[ 0] & 0xff) << 24 | ((int)iv[ 1] & 0xff) << 16 | ((int)iv[ 2] & 0xff) << 8 | (int)iv[ 3] & 0xff;
        iv2[1] = ((int)iv[ 4] & 0xff) << 24 | ((int)iv[ 5] & 0xff) << 16 | ((int)iv[ 6] & 0xff) << 8 | (int)iv[ 7] & 0xff;
        iv2[2] = ((int)iv[ 8] & 0xff) << 24 | ((int)iv[ 9] & 0xff) << 16 | ((int)iv[10] & 0xff) << 8 | (int)iv[11] & 0xff;
        iv2[3] = ((int)iv[12] & 0xff) << 24 | ((int)iv[13] & 0xff) << 16 | ((int)iv[14] & 0xff) << 8 | (int)iv[15] & 0xff;

        // Keeps a copy so that restoreIv can rewind iv2 to this value on each initCipher.
        for(int i=0; i < 4; ++i)
            saveIv[i] = iv2[i];
    }

    /**
     * A byte array is stored by reference, not copied, so expandKey's in-place rotations act on
     * the caller's array during expansion. A SecretKeySpec contributes its encoded bytes, and any
     * other type raises NotSupportedException.
     */
    public void setKey(Object key) {
        if(!MDBUtils.isExist(key)) throw new NullPointerException();
        if(key instanceof byte[]) keyBytes = (byte[])key;
        else if(key instanceof SecretKeySpec) keyBytes = ((SecretKeySpec)key).getEncoded();
        else throw new NotSupportedException(new StringBuffer("It does not support the argument type - ").append(key.toString()).toString());
    }

    /**
     * Rejects params with NullPointerException unless MDBUtils.isExist accepts it. setIv then
     * throws if its argument is null or is not 16 bytes long.
     */
    public void setParams(KeyIvPair params) {
        if(!MDBUtils.isExist(params)) throw new NullPointerException();
        setIv(params.getKey());
        setKey(params.getIv());
    }

    public byte[] transform(byte[] data, int offset, int length) throws IllegalStateException {
        // The output stream is sized to the input length, because each step writes at most as many
        // bytes as it consumes.
        ExactOutputStream bos = new ExactOutputStream(this, length);
        int dataRemain = length;
        try {
            // Each pass copies up to dataRemain bytes into the buffer and advances offset and
            // dataRemain by the number that fill reports.
            for(int filled=0; dataRemain > 0; dataRemain -= filled, offset += filled) {
                // The buffer is flushed only before the next fill and never after the last one. So
                // a block completed by the final input bytes stays buffered for doFinal, which
                // must see the last block to pad or unpad it. For example, 32 input bytes write 16
                // bytes of output and leave 16 buffered.
                if(buffer.isFull()) bos.write(this.cryptBlock(buffer.takeBytes(), false));
                filled = buffer.fill(data, offset, dataRemain);
            }
        } catch (IOException e) {throw new RuntimeException(e);}
        return bos.toByteArray();
    }

    /**
     * Processes whatever transform left in the buffer as the final block, padding it on encryption
     * or unpadding it on decryption.
     */
    public byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        int totalBytes = buffer.size();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(totalBytes);
        // When encrypting with padding other than 4, an empty buffer still produces a block,
        // because pad gives it a full block of padding. When decrypting, an empty buffer returns
        // an empty array.
        if(totalBytes > 0 || (this.flags == 1 && padding != 4)) {
            try {
                bos.write(this.cryptBlock(buffer.takeBytes(), true));
            } catch (IOException e) {throw new RuntimeException(e);}
        }
        return bos.toByteArray();
    }

    protected void streamCrypt(int opmode, InputStream in, OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
        InputStream bis;
        OutputStream bos;
        // opmode is stored as flags, so 1 encrypts. initCipher also resets the chain and the
        // buffer before any bytes are read.
        initCipher(opmode);
        // Both streams are wrapped in 4096-byte buffers, which match the size of the read array
        // below.
        bis = new BufferedInputStream(in, 4096);
        bos = new BufferedOutputStream(out, 4096);
        try {
            int totalRead, dataRemain = 0;
            byte[] temp = new byte[4096];
            // Reads until read returns a count of zero or less. Each chunk is fed through the
            // buffer with the same flush-before-fill rule as transform.
            while( ( totalRead=bis.read(temp) ) > 0 ) {
                dataRemain = totalRead;
                for(int dataOffset=0, filled=0; dataRemain > 0; dataRemain -= filled, dataOffset += filled) {
                    if(buffer.isFull()) bos.write(this.cryptBlock(buffer.takeBytes(), false));
                    filled = buffer.fill(temp, dataOffset, dataRemain);
                }
            }
            // Applies the same final-block rule as doFinal, so streaming and crypt give the same
            // output for the same input.
            if(buffer.size() > 0 || (this.flags == 1 && padding != 4)) bos.write(this.cryptBlock(buffer.takeBytes(), true));
        } catch (IOException e) {throw new RuntimeException(e);}
        // Flushing pushes the buffered bytes through to out. Neither the caller's streams nor
        // their wrappers are closed here.
        bos.flush();
    }

    protected byte[] crypt(int opmode, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
        // A null array is treated as zero length. transform then reads nothing, and the result
        // depends only on doFinal.
        return crypt(opmode, data, 0, (data != null) ? data.length : 0);
    }

    protected byte[] crypt(int opmode, byte[] data, int offset, int length) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
        // Reinitializes on every call, so each result starts from the stored IV with an empty
        // buffer.
        initCipher(opmode);
        // Encryption sizes the output as length rounded up to the next full block. For example, 20
        // gives 20 + 16 - 4 = 32, and 32 gives 32 + 16 - 0 = 48, leaving room for a whole padding
        // block. Decryption uses length itself, and null data uses 0.
        ExactOutputStream bos = new ExactOutputStream(this, ((data != null) ?  ( ( (this.flags == 1) ?  (length+(blockSize-(length%blockSize))) : length ) ) : 0) );
        // transform writes every full block except the last, and doFinal then adds the final
        // padded or unpadded block.
        bos.write(this.transform(data, offset, length));
        bos.write(this.doFinal());
        return bos.toByteArray();
    }

    /**
     * Substitution tables for the G function and key-schedule round constants. They are shared by
     * all instances and never written after class initialization.
     */
    private static final int[] s0, s1, s2, s3, kc;

    static {
        // Looked up by the low byte of each word that G processes.
        s0 = new int[]{
            696885672, 92635524, 382128852, 331600848, 340021332, 487395612, 747413676, 621093156,
            491606364, 54739776, 403181592, 504238620, 289493328, 1020063996, 181060296, 591618912,
            671621160, 71581764, 536879136, 495817116, 549511392, 583197408, 147374280, 386339604,
            629514660, 261063564, 50529024, 994800504, 999011256, 318968592, 314757840, 785310444,
            809529456, 210534540, 1057960764, 680042664, 839004720, 500027868, 919007988, 876900468,
            751624428, 361075092, 185271048, 390550356, 474763356, 457921368, 1032696252, 16843008,
            604250148, 470552604, 860058480, 411603096, 268439568, 214745292, 851636976, 432656856,
            738992172, 667411428, 843215472, 58950528, 462132120, 297914832, 109478532, 164217288,
            541089888, 272650320, 595829664, 734782440, 218956044, 914797236, 512660124, 256852812,
            931640244, 441078360, 113689284, 944271480, 646357668, 302125584, 797942700, 365285844,
            557932896, 63161280, 881111220, 21053760, 306336336, 1028485500, 227377548, 134742024,
            521081628, 428446104, 0, 420024600, 67371012, 323179344, 935850996, 566354400,
            1036907004, 910586484, 789521196, 654779172, 813740208, 193692552, 235799052, 730571688,
            578986656, 776888940, 327390096, 223166796, 692674920, 1011642492, 151585032, 168428040,
            1066382268, 802153452, 868479984, 96846276, 126321540, 335810580, 1053750012, 608460900,
            516870876, 772678188, 189481800, 436867608, 101057028, 553722144, 726360936, 642146916,
            33686016, 902164980, 310547088, 176849544, 202113036, 864269232, 1045328508, 281071824,
            977957496, 122110788, 377918100, 633725412, 637936164, 8421504, 764256684, 533713884,
            562143648, 805318704, 923218740, 781099692, 906375732, 352653588, 570565152, 940060728,
            885321972, 663200676, 88424772, 206323788, 25264512, 701096424, 75792516, 394761108,
            889532724, 197903304, 248431308, 1007431740, 826372464, 285282576, 130532292, 160006536,
            893743476, 1003222008, 449499864, 952692984, 344232084, 424235352, 42107520, 80003268,
            1070593020, 155795784, 956903736, 658989924, 12632256, 265274316, 398971860, 948482232,
            252642060, 244220556, 37896768, 587408160, 293704080, 743202924, 466342872, 612671652,
            872689716, 834793968, 138952776, 46318272, 793731948, 1024274748, 755835180, 4210752,
            1049539260, 1041117756, 1015853244, 29475264, 713728680, 982168248, 240009804, 356864340,
            990589752, 483184860, 675831912, 1062171516, 478974108, 415813848, 172638792, 373707348,
            927429492, 545300640, 768467436, 105267780, 897954228, 722150184, 625303908, 986379000,
            600040416, 965325240, 830583216, 529503132, 508449372, 969535992, 650568420, 847426224,
            822161712, 717939432, 760045932, 525292380, 616882404, 817950960, 231588300, 143163528,
            369496596, 973746744, 407392344, 348442836, 574775904, 688464168, 117900036, 855847728,
            684253416, 453710616, 84214020, 961114488, 276861072, 709517928, 705307176, 445289112,
            1148347745, 1836279139, 1970432372, 2033066083, 1865296928, 1282696238, 541291129, 1886678887,
        };
        // Looked up by the high byte, bits 24..31, of each word that G processes.
        s3 = new int[]{
            137377848, -924784600, 220277805, -2036161498, -809251825, -825041890, -2085375949, -2001684424,
            -1885098961, 1080057888, 1162957845, -943471609, 1145062404, 1331915823, 1264805931, 1263753243,
            -1010581501, 1113743394, 53686323, -2051951563, 153167913, -2136956896, -1025318878, -2019318745,
            -1009528813, -2121166831, 17895441, 100795398, 202382364, -1934574532, 103953462, 1262700555,
            -807146449, -2004842488, 1281387564, -2002737112, 118690839, -993999868, 101848086, -990841804,
            -1027424254, 1161905157, -1042161631, -959261674, 255015999, 221330493, -1904047090, -2003789800,
            136325160, 1312967694, -957156298, 238173246, -2053004251, -906889159, 218172429, -808199137,
            -925837288, 186853419, 1180853286, 1249015866, 119743527, 253963311, -1041108943, 1114796082,
            1111638018, -992947180, 1094795265, -1061109760, 1131638835, 1197696039, -1935627220, -1954314229,
            -940313545, -1918784467, -2139062272, 252910623, -893204470, 203435052, -1969051606, 70267956,
            -1026371566, 184748043, -823989202, -907941847, 1297177629, -2070899692, 135272472, -923731912,
            1196643351, -1901941714, 134219784, -977157115, 51580947, -842937331, -2038266874, -1984841671,
            -806093761, 1299283005, -1044267007, 20000817, -973999051, -1971156982, 1247963178, -2119061455,
            -1043214319, 2105376, -942418921, 33685506, 35790882, 67109892, 1214277672, 1097953329,
            117638151, -875309029, -1919837155, -1986947047, 1096900641, -1900889026, -958208986, 1230067737,
            -841884643, 1095847953, -2138009584, -858727396, -1970104294, -2086428637, -1952208853, -1060057072,
            -2122219519, 251857935, 1195590663, 168957978, -1008476125, -857674708, -1920889843, -1884046273,
            -2037214186, 1265858619, 1280334876, -2103271390, -2120114143, 1130586147, 52633635, 1296124941,
            -926889976, -1902994402, -1936679908, 171063354, 201329676, 237120558, -1967998918, 1315073070,
            -1886151649, 1246910490, -1024266190, -2104324078, -1007423437, 1229015049, 1215330360, -859780084,
            85005333, -873203653, 1081110576, 1165063221, 1332968511, 87110709, 1052688, 50528259,
            1147167780, 1298230317, -960314362, 1148220468, -976104427, -2068794316, -891099094, 151062537,
            1181905974, 152115225, -822936514, 1077952512, 34738194, -1059004384, -1917731779, 83952645,
            -890046406, 16842753, -1057951696, 170010666, 1314020382, -1985894359, 1179800598, 1128480771,
            -2055109627, 68162580, -1987999735, -1953261541, -2135904208, -975051739, 1212172296, 1232173113,
            -2020371433, -856622020, 236067870, -2105376766, 18948129, -1937732596, 185800731, 1330863135,
            1198748727, 1146115092, -2102218702, 219225117, 86058021, 1329810447, 0, 1178747910,
            -840831955, 1213224984, 1112690706, -874256341, 1316125758, -892151782, -910047223, -839779267,
            3158064, -2054056939, 1164010533, 204487740, -2035108810, -991894492, -1951156165, 1282440252,
            235015182, 1079005200, 154220601, 102900774, 36843570, -2071952380, 1231120425, -2087481325,
            120796215, -941366233, 69215268, -2069847004, -876361717, 1129533459, 167905290, -2021424121,
            -908994535, 1279282188, -2088534013, -1887204337, -826094578, 187906107, 1245857802, -2018266057,
            1148347745, 1836279139, 1970432372, 2033066083, 1865296928, 1282696238, 541291129, 1886678887,
        };
        // Looked up by bits 8..15 of each word that G processes.
        s1 = new int[]{
            943196208, -399980320, 741149985, -1540979038, -871379005, -601960750, -1338801229, -1204254544,
            -1406169181, 1612726368, 1410680145, -1006123069, 1141130304, 1815039843, 1747667811, 1478183763,
            -1073495101, 1612857954, 808649523, -1271560783, 673777953, -1608482656, -534592798, -1540913245,
            -804011053, -1877900911, 269549841, 67503618, 471600144, -1136882512, 875955762, 1208699715,
            -332410909, -2012706688, 1814842464, -1473738592, 337053459, -1006320448, 336987666, -197868304,
            -1073560894, 1141196097, -534658591, -736704814, 1010765619, 1010634033, -1945203070, -1743222640,
            673712160, 1276005954, -197736718, 1010699826, -1541044831, -130430479, 202181889, -601894957,
            -669464368, 673909539, 1680229986, 2017086066, 606537507, 741281571, -265174543, 1882342002,
            1073889858, -736836400, 1073824065, -1073692480, 1882407795, 1680295779, -1406366560, -2012509309,
            -197670925, -1406300767, -2147450752, 471797523, -938816830, 741084192, -1473607006, 875824176,
            -804076846, 134941443, -332476702, -399914527, 1545424209, -1810594672, 404228112, -130496272,
            1410811731, -1406234974, 134744064, -1006254655, 269681427, -871510591, -2079947134, -1204188751,
            -62926861, 2084392305, -1073626687, 808517937, -197802511, -2012575102, 1747602018, -1338932815,
            -804142639, 538968096, -736639021, 131586, 539099682, 67372032, 1747470432, 1882276209,
            67569411, -669266989, -1675784815, -1743156847, 1612792161, -1136750926, -467220766, 1478052177,
            -602026543, 1343308113, -1877966704, -602092336, -1743091054, -1608285277, -1473541213, -804208432,
            -2147384959, 202313475, 1141327683, 404359698, -534527005, -332608288, -1945268863, -1136685133,
            -1810463086, 2017151859, 1545358416, -1608351070, -1608416863, 1612923747, 539165475, 1275940161,
            -938948416, -1675719022, -1675850608, 943327794, 202116096, 741215778, -1204122958, 1814974050,
            -1675653229, 1478117970, -265108750, -1877835118, -265042957, 1208568129, 2016954480, -871576384,
            336921873, -130298893, 1882210416, 1949648241, 2084523891, 875889969, 269484048, 197379,
            1680098400, 1814908257, -1006188862, 1949582448, -736770607, -1271626576, -399848734, 134809857,
            1949714034, 404293905, -62992654, 1073758272, 269615634, -534724384, -1136816719, 67437825,
            -130364686, 65793, -265240336, 673843746, 1545490002, -1473672799, 1410745938, 1073955651,
            -2080012927, 336856080, -2012640895, -1743025261, -1338998608, -467286559, 1208502336, 2017020273,
            -1810397293, -63124240, 471731730, -2147319166, 539033889, -1945334656, 404425491, 1545555795,
            1949779827, 1410614352, -1338867022, 471665937, 606405921, 1276071747, 0, 1141261890,
            -332542495, 1477986384, 1343373906, -399782941, 2084458098, -669332782, -938882623, -63058447,
            808452144, -1810528879, 1680164193, 1010568240, -1271494990, -467352352, -1204057165, 2084326512,
            202247682, 1343242320, 943262001, 606471714, 808583730, -2080078720, 1747536225, -1877769325,
            876021555, -467154973, 606340128, -1541110624, -938751037, 1343439699, 134875650, -2079881341,
            -669398575, 1275874368, -2147253373, -1945137277, -871444798, 943393587, 1208633922, -1271429197,
            1918988392, 1768104013, 1868854636, 1694498816, 1148347745, 1836279139, 1970432372, 2033066083,
        };
        // Looked up by bits 16..23 of each word that G processes.
        s2 = new int[]{
            -1582814839, -2122054267, -757852474, -741338173, 1347687492, 287055117, -1599329140, 556016901,
            1364991309, 1128268611, 270014472, 303832590, 1364201793, -251904820, -1027077430, 1667244867,
            539502600, 1078199364, 538976256, -1852039795, -522182464, -488627518, -1060632376, 320083719,
            -1583078011, -2087972977, 50332419, 1937259339, -1279771765, 319820547, -758115646, -487838002,
            1886400576, -2138305396, 859586319, -1599592312, 842019330, -774103603, -218876218, 1886663748,
            -521392948, -1852566139, 50858763, 1398019911, 1348213836, 1398283083, -1313063539, 16777473,
            539239428, 270277644, 1936732995, -1869080440, 269488128, -1060369204, -219139390, -774366775,
            539765772, -471586873, 1919955522, -2088762493, -1818748021, -774893119, -2105276794, -1043854903,
            1616912448, 1347424320, -1549786237, -471323701, 17566989, -1296812410, -1835262322, 1129058127,
            -1280034937, 1381505610, -1027340602, 1886926920, -1566300538, 303043074, -1548996721, -774629947,
            1633689921, -1010826301, -1330367356, 1094713665, 1380979266, 1903967565, -2121527923, 526344,
            320610063, -1852302967, 0, 286791945, 263172, 1397756739, -202098745, -505404991,
            -235127347, 1920218694, 590098191, 589571847, -1330630528, -2088236149, 34344462, -1549259893,
            -1566563710, 1651256910, -1819274365, 1095503181, 1634216265, 1887190092, 17303817, 34081290,
            -1279508593, -471060529, -202361917, -1044118075, -2088499321, 269751300, -218349874, 1617175620,
            -757326130, 573320718, 1128794955, 303569418, 33818118, 555753729, 1667771211, 1650730566,
            33554946, -235653691, -1836051838, -2105013622, 789516, -1280298109, 1920745038, -791670592,
            1920481866, 1128531783, -1835788666, -505141819, 572794374, -2139094912, -1582551667, -740548657,
            -1583341183, 808464384, 859059975, -1565774194, 842282502, 286528773, 572531202, 808990728,
            -252431164, -1549523065, 1094976837, 1078725708, -2122317439, -504878647, -2138831740, -1819011193,
            825505029, -1010299957, -1026814258, 809253900, 1903178049, 286265601, -1010563129, -2121791095,
            1903441221, -201835573, -757589302, -252167992, -1869343612, 1364728137, -2105539966, -1060895548,
            -201572401, 1095240009, 825768201, 1667508039, -1061158720, -1010036785, -741075001, -1330104184,
            51121935, -2104750450, 1111491138, 589308675, -1852829311, 1617701964, -740811829, -1599855484,
            808727556, -235916863, 1078462536, -1027603774, 1668034383, 826031373, 556543245, 1077936192,
            -1296286066, 842808846, -1329841012, -1044381247, -1566037366, -1296549238, 1112280654, 1364464965,
            859323147, -790881076, 1617438792, 1937522511, -1868817268, -791144248, 1112017482, 1381242438,
            1936996167, -1600118656, -504615475, 1111754310, -1313589883, 589835019, 1633953093, -218613046,
            -471850045, -1313326711, -1313853055, -1818484849, 1381768782, -235390519, -488364346, -1297075582,
            825241857, -488101174, 1634479437, 1398546255, -521919292, -252694336, -1043591731, -2138568568,
            303306246, 842545674, 1347950664, -791407420, 1650467394, 556280073, 50595591, 858796803,
            -521656120, 320346891, 17040645, 1903704393, -1869606784, 1650993738, 573057546, -1835525494,
            1865296928, 1282696238, 541291129, 1886678887, 1918988392, 1768104013, 1868854636, 1694498816,
        };
        // One constant per key-schedule round. expandKey reads kc[i] for i from 0 to 15, adding it
        // in one word and subtracting it in the other.
        kc = new int[]{
            -1640531527, 1013904243, 2027808486, -239350324, -478700647, -957401293, -1914802585, 465362127,
            930724254, 1861448508, -572070280, -1144140559, 2006686179, -281594938, -563189875, -1126379749,
        };
    }
}
