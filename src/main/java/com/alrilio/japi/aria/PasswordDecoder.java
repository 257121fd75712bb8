package com.alrilio.japi.aria;

/**
 * Turns the configured login password (PWD) into the bytes used by the login exchange. The value
 * is used as it stands: its own bytes.
 */
public class PasswordDecoder {
    public static byte[] decodePassword(String password) {
        return password.getBytes();
    }
}
