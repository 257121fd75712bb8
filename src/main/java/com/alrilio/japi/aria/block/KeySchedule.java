/*
 * Derives two tables of width+1 rows for ByteOps.mixBlock from the key and the block width: row 0
 * is an offset, and rows 1 to width form an invertible bit matrix. The matrices in table1 and
 * table2 are inverses of each other. nextBit supplies the randomness by encrypting counter blocks
 * through process. generate records a random list of row swaps and XORs and applies it to the
 * identity, forwards for table1 and backwards for table2. It then sets the offsets so that mixing
 * with table1 and then table2 returns the input.
 */
package com.alrilio.japi.aria.block;

import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.util.ByteArrayUtil;

class KeySchedule {
    int          width        = 0;

    byte[]       table1       = null;
    byte[]       table2       = null;

    byte[]       key          = null;

    int          byteCount = 0;
    int          lastByte  = 0;
    int          rowBytes     = 0;

    byte         topMask      = 0;
    byte         topMaskCopy  = 0;

    public final CipherEngine cipher;

    public KeySchedule(byte[] keyData, int len, int width, CipherEngine cipher) {
        this.cipher = cipher;
        rowBytes      = byteLength(width);
        lastByte      = (width - 1) / 8;
        byteCount  = lastByte;
        // Sets the low (width+7)%8+1 bits of the last byte, with the subtraction done before the
        // &. For example, width 12 gives 0x0F and width 8 gives 0xFF.
        topMask       = (byte)(0xFF & (1 << ((width + 7) % 8 + 1)) - 1);
        topMaskCopy   = topMask;
        this.width    = width;

        table1 =  new byte[rowBytes*(width + 1)];
        table2 =  new byte[rowBytes*(width + 1)];
        key  =  new byte[len / 8 + 1];

        ByteArrayUtil.copyPrefix(keyData, key,len/8);

        BitStream bits = new BitStream();
        bits.owner        = this;
        bits.blockSize    = width;
        bits.counter      = 0;
        bits.bufferPos    = 16;

        //Fill key schedule
        //Generate random invertible matrix for key mixing, corresponding inverse
        generate(bits,table2,table1,width);


        bits.reset();
        bits = null;
    }

    void generate(BitStream bits, byte[] a, byte[] b, int width) {
        byte m;
        int j;

        int i, opNo = 0;

        int M = byteLength(width);

        Operation[] operations = Operation.createOperations(width);
        byte[] row = new byte[128];

        //Fill matrix with a sequence of random row operations:
        //First generate the upper-left triangle, filling the diagonal
        for (i = 0; i < width; i++) {
            //Pick an initial value on the current diagonal
            m = fillRow(bits,row,width - i);
            // When m>0 there is one swap, at most width-i-2 XORs below and i above. When m is 0
            // there is no swap and at most width-i-1 XORs below. Either way a row records at most
            // width-1 operations, which matches what createOperations allocates.
            if (m > 0) {
                operations[opNo++].set((byte)0,(byte)i,(byte)(m + i));
                row[m] = 0;
            }
            //Subtract that bit from all rows below
            for (j = 1; j < width - i; j++) {
                if (row[j] > 0) {
                    operations[opNo++].set((byte)1,(byte)i,(byte)(i + j));
                }
            }
            //Add multiples of the previous rows to the current one
            for (j = 0; j < i; j++) {
                if (nextBit(bits) > 0) {
                    // Row i is XORed into the earlier row j.
                    operations[opNo++].set((byte)1,(byte)i,(byte)j);
                }
            }
        }

        ByteOps.zeroFill(row);

        //Start both matrices as identity below their first row
        ByteOps.zeroFill(b,width*M);
        ByteOps.zeroFill(a,width*M);
        int k;
        byte bit = 0;
        i = -1;
        for (k = 0; k < width; k++) {
            if (k % 8 == 0) {
                bit = 1;
                i++;
            }
            // Row k+1 gets bit k%8 of byte k/8, giving the identity below the offset row.
            b[M + k*M + i] = bit;
            a[M + k*M + i] = bit;
            bit <<= 1;
        }

        // Swaps and XORs are each their own inverse, so replaying the list backwards yields the
        // inverse of the forward pass.
        for (i = opNo; i > 0; i--) {
            applyOperation(width, a, operations[i-1]);
        }

        for (i = 0; i < opNo; i++) {
            applyOperation(width, b, operations[i]);
        }

        bit = -1;
        //Random offset in the first row of a; the first row of b is derived from it
        for (i = 0; i < width; i += 8) {
            k = width - i;
            if (k > 8) {
                k = 8;
            }
            // Random offset for table2, at most 8 bits per byte.
            a[i / 8] = (byte)nextBits(bits,k);
        }

        ByteOps.zeroFill(b, M);

        // table1's offset becomes table2's offset run through table1's zero-offset matrix, so
        // table2 applied after table1 gives back the input. This is why decryption can reuse the
        // same outer mixes. Only row 0 of b is written, after it has been read.
        ByteOps.mixBlock(bits.owner, b, a, b);
    }

    protected int byteLength(int bitLen) {
        return (bitLen+8-1)/8;
    }

    protected void applyOperation(int width, byte[] b, Operation operation) {
        int n, j, k, l;

        n = byteLength(width);
        // Row indices skip the offset row. Kind 0 swaps rows row and column, kind 1 XORs row into
        // column, and other kinds do nothing.
        l = n*(operation.row + 1);
        k = n*(operation.column + 1);
        switch (operation.kind) {
            case 0:
                //Swap two rows
                for (j = 0; j < n; j++) {
                    byte t = b[l];
                    b[l] = b[k];
                    b[k] = t;
                    k++; l++;
                }
                break;

            case 1:
                //Add one row to the other
                for (j = 0; j < n; j++) {
                    b[k] ^= b[l];
                    k++; l++;
                }
                break;

            default:
                break;
        }
    }

    protected long nextBits(BitStream bits, int bitLen) {
        int i;
        long n = 0;

        for (i = 0; i < bitLen; i++) {
            n += nextBit(bits) << i;
        }
        return n;
    }

    protected byte fillRow(BitStream bits, byte[] row, int columns) {
        int k;

        if (columns == 1) {
            row[0] = 1;
            return 0;
        }

        byte m = -1;

        // The whole row is redrawn until some bit is set, so every diagonal gets a pivot.
        do {
            for (k = 0; k < columns; k++) {
                row[k] = nextBit(bits);
                if ((m < 0) && (row[k] != 0)) {
                    m = (byte)k;
                }
            }
        } while (m < 0);

        return m;
    }

    protected byte nextBit(BitStream bits) {
        if (bits.bufferPos == 16) {
            byte[] block = new byte[16];

            //build the next counter block
            int c = bits.counter++;
            // The counter goes in bytes 0-3 little-endian, the width in byte 14 and 0xC0 in byte
            // 15.
            block[0] = (byte)(c & 0xFF);
            block[1] = (byte)((c >> 8) & 0xFF);
            block[2] = (byte)((c >> 16) & 0xFF);
            block[3] = (byte)((c >> 24) & 0xFF);
            block[14] = (byte)bits.blockSize;
            block[15] = (byte)0xC0;

            //encrypt it to get the next random bits
            bits.encryptBuffer(block);
            bits.bufferPos = 0;
            bits.bitPos = 0;
        }

        byte bit = (byte)((bits.buffer[bits.bufferPos] >> bits.bitPos) & 1);
        bits.bitPos += 1;
        if (bits.bitPos == 8) {
            bits.bufferPos += 1;
            bits.bitPos = 0;
        }

        return bit;
    }

    public byte[] process(byte[] block) {
        try {
            // The cipher is rekeyed from the first 16 key bytes on every call.
            cipher.setKey(ByteArrayUtil.copyRange(key,0,16));
            return cipher.encrypt(block);
        } catch (Throwable ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            throw new RuntimeException(ex);
        }
    }
}
