package com.alrilio.japi.aria;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Incremental cipher step: transform returns the complete blocks so far, doFinal the rest.
 */
public interface BlockTransform {
    byte[] transform(byte[] data, int offset, int length);

    byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException;
}
