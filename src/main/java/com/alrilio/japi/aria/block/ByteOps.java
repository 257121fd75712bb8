package com.alrilio.japi.aria.block;

class ByteOps {
    public static void zeroFill(byte[] array, int length) {
        for(int i = 0; i < length; i++){
            array[i] = 0;
        }
    }

    public static void zeroFill(byte[] array) {
        zeroFill(array, array.length);
    }

    /**
     * out = row 0 XOR the rows chosen by each input bit, least significant first. Bits of the last
     * output byte above the width are kept from out.
     */
    public static void mixBlock(final KeySchedule schedule, final byte[] table, final byte[] in, byte[] out) {

        int a;
        int mi = 0, mt = 0;
        int i, j, k;

        int columnBytes = schedule.byteCount;

        //Start from the first row of the table
        for (j = 0; j < columnBytes; j++) {
            out[j] = table[mt++];
        }
        out[j] = (byte)((out[j] & ~schedule.topMaskCopy) | table[mt++]);

        //XOR in the table rows selected by the bits of the input:
        //a = remaining bits of the current input byte
        a = 0;
        for (i = 0; i < schedule.width; i++) {
            //Get next 8 bits of the input
            if (i % 8 == 0) {
                a = in[mi++];
            }
            // 0 or -1 (all ones), so the row is XORed in without a branch.
            k = (byte) -(a & 1);
            a >>= 1;

            for (j = 0; j <= columnBytes; j++) {
                out[j] ^= k & table[mt++];
            }
        }
    }
}
