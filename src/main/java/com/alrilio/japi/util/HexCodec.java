/*
 * Converts byte arrays to lowercase hexadecimal text and hex or decimal text back to bytes.
 * Encoding maps each byte to two characters through HEX_DIGITS. Decoding builds BigInteger
 * subclasses whose overridden bitLength is derived from the text length or a requested byte count
 * rather than from the value.
 */
package com.alrilio.japi.util;

import java.math.BigInteger;

/**
 * <pre>
 * HexCodec Class
 * 16진수 문자열 코드를 생성하기 위한 유틸 클래스
 *
 * </pre>
 */
public class HexCodec {

    protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * toByteArray gives minimal two's-complement bytes, so 255 becomes {00, ff} and prints "00ff",
     * while -1 prints "ff".
     */
    public static String toHex(long value) {
        return toHexString(BigInteger.valueOf(value).toByteArray());
    }

    /**
     * Reads length bytes starting at position. A null or empty buffer yields an empty array
     * whatever length is.
     */
    public static byte[] encodeRange(byte[] buffer, int position, int length) {
        if ((buffer == null) || (buffer.length <= 0)) {
            return "".getBytes();
        }
        int size = length * 2;
        byte[] hex = new byte[size];
        for (int i = 0, pos = position; i < length; i++, pos++) {
            // Masking with 0xFF turns the signed byte into 0..255. The high nibble picks the first
            // digit and the low nibble the second, so byte -1 gives "ff".
            int cursor = buffer[pos] & 0xFF;
            hex[i * 2] = (byte) HEX_DIGITS[cursor >>> 4];
            hex[i * 2 + 1] = (byte) HEX_DIGITS[cursor & 0xF];
        }
        return hex;
    }

    public static byte[] encode(byte[] buffer) {
        if ((buffer == null) || (buffer.length <= 0)) {
            return "".getBytes();
        }
        byte[] han = new byte[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
            int key = buffer[i] & 0xFF;
            han[i * 2] = (byte) HEX_DIGITS[key >>> 4];
            han[i * 2 + 1] = (byte) HEX_DIGITS[key & 0xF];
        }
        return han;
    }

    public static String toHexString(byte[] buffer) {
        return new String(encode(buffer));
    }

    public static String toHexString(byte[] buffer, int position, int length) {
        return new String(encodeRange(buffer, position, length));
    }

    public static byte[] decode(byte[] hex) {
        if ((hex == null) || (hex.length <= 0)) {
            return new byte[0];
        }

        return parseHex(new String(hex));
    }

    public static byte[] parseHex(String hexString) {
        if ((hexString == null) || (hexString.length() <= 0)) {
            return new byte[0];
        }
        // The text is parsed as base 16, and HexBigInteger reports a bit length taken from the
        // text's length instead of the value's.
        return new HexBigInteger(hexString, 16, hexString).toByteArray();
    }
    
    /**
     * Asks for a 4-byte result.
     */
    public static byte[] toFixedBytes(long data) {
    	return toBytes(data, 4);
    }
    
    public static byte[] toBytes(long data, int len) {
    	return parseHex(String.valueOf(data), len);
    }

    // Parses a decimal string into a byte array of byteLen bytes.
    public static byte[] parseHex(String value, int byteLen) {
        // SizedBigInteger reads value as base 10 and reports a bit length of (byteLen - 1) * 8,
        // which is 24 for byteLen 4.
        return new SizedBigInteger(value, byteLen).toByteArray();
    }

}
