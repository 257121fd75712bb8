/*
 * Enciphers values of 1 to 128 bits in seven rounds over a keyed 128-bit CipherEngine. init builds
 * a KeySchedule, which holds two bit-mixing tables and the key, and folds the tweak into a 15-byte
 * Tweak. Both encrypt and decrypt run cipherBlocks: a mix with table2, the rounds, then a mix with
 * table1. Decryption differs only in reading the round constants backwards.
 */
package com.alrilio.japi.aria.block;

import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.util.ByteArrayUtil;

public class BlockCipherEngine {
    /**
     * Round constants placed in byte 15 of each round input. None equals 0xFF or 0xC0, the last
     * bytes used by createTweak and KeySchedule.nextBit, so the three kinds of cipher input never
     * coincide.
     */
    private static final byte[] ROW_MASKS = new byte[] { 0x00, 0x03, 0x0C, 0x0F, 0x30, 0x33, 0x3C };

    private KeySchedule  keySchedule  = null;
    private Tweak        tweak        = null;

    private BlockCipherEngine() {
        super();
    }

    public static BlockCipherEngine create(CipherEngine blockCipher, byte[] key, int keyLength, byte[] tweak, int blockLength) {
        return new BlockCipherEngine().init(blockCipher, key, keyLength, blockLength, tweak);
    }

    public void encrypt(byte[] keyData, byte[] result) {
        encryptBlocks(keySchedule,tweak,keyData,result);
    }

    public void decrypt(byte[] keyData, byte[] result) {
        decryptBlocks(keySchedule,tweak,keyData,result);
    }

    BlockCipherEngine init(CipherEngine blockCipher, byte[] key, int keyLength, int blockLength, byte[] initialTweak) {
        if ((blockLength < 1) || (blockLength > 128)) {
            throw new IllegalArgumentException();
        }

        if ((keyLength < 1) || (keyLength > 256)) {
            throw new IllegalArgumentException();
        }

        //Create key schedule from master key
        keySchedule = new KeySchedule(key,keyLength,blockLength,blockCipher);
        //Expand initial tweak value
        tweak = createTweak(keySchedule,initialTweak,initialTweak.length);

        return this;
    }

    /**
     * Bytes 0-3 hold the tweak length little-endian, byte 4 holds the width, and bytes 5-14 take
     * the first ten tweak bytes. Each later encryption absorbs up to 15 more bytes. A 25-byte
     * tweak needs two encryptions: ten bytes go in before the first and fifteen after it.
     */
    Tweak createTweak(KeySchedule schedule, byte[] data, int length) {
        Tweak result = new Tweak();
        byte[] block = new byte[16];
        int i, pos = 0, n;

        block[0] = (byte)(length & 0xFF);
        block[1] = (byte)(length >> 8);
        block[2] = (byte)(length >> 16);
        block[3] = (byte)(length >> 24);
        block[4] = (byte)schedule.width;

        for (i = 5, n = 0; (i < 15) && (n < length); i++, n++) {
            block[i] ^= data[pos++];
        }
        length -= n;

        block[15] = (byte)0xFF;

        for (;;) {
            byte[] encrypted = schedule.process(block);
            ByteArrayUtil.copyPrefix(encrypted,block,16);

            if (length <= 0) break;

            for (i = 0; (i < 15) && (length > 0); i++, length--) {
                block[i] ^= data[pos++];
            }
            block[15] = (byte)0xFF;
        }

        ByteArrayUtil.copyPrefix(block,result.buffer,15);
        return result;
    }

    void encryptBlocks(KeySchedule schedule, Tweak tweak, byte[] in, byte[] out) {
        cipherBlocks(schedule, tweak, in, out, 0, 1);
    }

    void decryptBlocks(KeySchedule schedule, Tweak tweak, byte[] in, byte[] out) {
        cipherBlocks(schedule, tweak, in, out, 6, -1);
    }

    /**
     * State bits picked by k feed the round input, and the encrypted output is masked with the
     * other half and XORed back. k starts at 0x55 and alternates between 0x55 and 0xAA. With seven
     * rounds the mask pattern reads the same in both directions, so running maskIndex from 6 down
     * to 0 undoes encryption. topMask keeps bits above width out of both steps.
     */
    void cipherBlocks(KeySchedule schedule, Tweak tweak, byte[] in, byte[] out, int maskIndex, int step) {
        byte [] state = new byte[16];
        ByteOps.mixBlock(schedule, schedule.table2,in, state);

        byte[] roundInput = new byte[16];

        int i, n;
        int k = 0x55;
        int c = schedule.lastByte;
        byte topMask = schedule.topMask;

        for (n = 0; n < 7; n++) {
            ByteArrayUtil.copyPrefix(tweak.buffer,roundInput,15);
            roundInput[15] = ROW_MASKS[maskIndex];
            for (i = 0; i < c; i++) {
                roundInput[i] ^= state[i] & k;
            }
            roundInput[i] ^= state[i] & k & topMask;

            byte[] roundOutput = schedule.process(roundInput);
            ByteArrayUtil.copyPrefix(roundOutput, roundInput, 16);

            k ^= 0xFF;
            for (i = 0; i < c; i++) {
                state[i] ^= roundInput[i] & k;
            }
            state[i] ^= roundInput[i] & k & topMask;
            maskIndex += step;
        }

        ByteOps.mixBlock(schedule,schedule.table1,state,out);

        ByteOps.zeroFill(roundInput);
        ByteOps.zeroFill(state);
    }
}
