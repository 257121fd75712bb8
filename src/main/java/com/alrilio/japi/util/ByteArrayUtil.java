package com.alrilio.japi.util;

import java.util.Arrays;

public class ByteArrayUtil {

    public static void fill(byte[] buff, byte defaultValue) {
        if (buff != null) {
            Arrays.fill(buff, defaultValue);
        }
    }

    /**
     * Adds the <code>beginArray</code> byte array to the
     * <code>endArray</code> byte array.
     *
     * @param beginArray source byte array
     * @param endArray target byte array
     * @return returns a new byte array containing the
     *         <code>beginArray</code> byte array
     *         bytes and the <code>endArray</code> byte array
     *         bytes added together.
     */
    public static byte[] concat(byte[] beginArray, byte[] endArray) {
        if (beginArray == null) {
            return endArray;
        } else if (endArray == null) {
            return beginArray;
        }
        byte[] res = concatRange(beginArray, 0, beginArray.length, endArray, 0, endArray.length);
        return res;
    }

    /**
     * Adds a part of <code>beginArray</code> byte array to the a part of
     * <code>endArray</code> byte array.
     *
     * @param beginArray source byte array
     * @param beginPosition start position of <code>beginArray</code>
     * @param beginLen length of <code>beginArray</code>
     * @param endArray target byte array
     * @param endPosition start position of <code>endArray</code>
     * @param endLen length of <code>endArray</code>
     *
     * @return returns a new byte array containing the
     *         <code>beginArray</code> byte array
     *         bytes and the <code>endArray</code> byte array
     *         bytes added together.
     */
    public static byte[] concatRange(byte[] beginArray, int beginPosition, int beginLen, byte[] endArray, int endPosition, int endLen) {
        byte[] result = new byte[beginLen + endLen];
        System.arraycopy(beginArray, beginPosition, result, 0, beginLen);
        System.arraycopy(endArray, endPosition, result, beginLen, endLen);
        return result;
    }

    public static void copyPrefix(byte[] src, byte[] dest, int len) {
        System.arraycopy(src, 0, dest, 0, len);
    }

    /**
     * Copies something from the given position into a new byte array as long as
     * the specified amount of bytes.
     *
     * @param src target byte array
     * @param pos start position for copying
     * @param len amount of bytes to be copied
     * @return bytes copied from the specified byte range
     */
    public static byte[] copyRange(byte[] src, int pos, int len) {
        if ((pos > src.length) || ((pos + len) > src.length)) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer()
            .append("src=").append(MDBUtils.hexString(src)).append("(").append((src != null) ? src.length : 0).append(")")
            .append(",pos=").append(pos)
            .append(",len=").append(len)
            .toString());
        }

        int srcLen = src.length;

        int lastLen = len - (srcLen - pos);
        if (lastLen <= 0) {
            lastLen = len;
        }
        byte[] dest = new byte[lastLen];
        System.arraycopy(src, pos, dest, 0, lastLen);

        return dest;
    }

}
