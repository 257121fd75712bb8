package com.alrilio.japi.util;

/**
 * Base64 text as the library writes and reads it: no line breaks on encoding, line breaks and
 * other white space ignored on decoding.
 */
public class Base64 {

    public static byte[] decodeBase64(byte[] data) {
        return decodeBase64(new String(data));
    }

    public static byte[] decodeBase64(String data) {
        return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }

    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static String encodeBase64StringUnChunked(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static boolean isArrayByteBase64(byte[] data, int start, int length) {
        for (int i = start; i < start + length; i++) {
            byte b = data[i];
            if (!((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=' || b == '\r' || b == '\n'))
                return false;
        }
        return true;
    }
}
