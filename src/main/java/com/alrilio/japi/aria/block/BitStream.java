/*
 * Source of pseudo-random bits for KeySchedule: buffer holds the last 16-byte block from
 * owner.process, and a bufferPos of 16 marks it as used up.
 */
package com.alrilio.japi.aria.block;

class BitStream {
    public KeySchedule owner;
    public int blockSize;
    public int counter;
    public int bufferPos;
    public int bitPos;
    public byte[] buffer = new byte[16];

    public void reset() {
        bitPos = 0;
        bufferPos = 16;
        counter = 0;
        blockSize = 0;
        ByteOps.zeroFill(buffer);
    }

    public void encryptBuffer(byte[] data) {
        buffer = owner.process(data);
    }
}
