package com.alrilio.japi.aria;

/**
 * Key material handed to a CipherEngine. By the convention of this tree the cipher key is read
 * from getIv() and the initial vector from getKey().
 */
public interface KeyIvPair {
    byte[] getKey();

    byte[] getIv();
}
