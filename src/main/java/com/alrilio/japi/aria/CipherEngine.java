/*
 * Declares the key setup, whole-array, slice and stream operations a cipher engine offers, on top
 * of the transform and doFinal steps it inherits. In AesCipher and LeaEngine, crypt and
 * streamCrypt restart from fresh cipher state, run transform over the input, then finish with the
 * padded or unpadded final block.
 */
package com.alrilio.japi.aria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A block cipher with its mode and padding, as ProviderLoader.getCipher hands it out.
 */
public interface CipherEngine extends BlockTransform {
    /**
     * KeyIvPair's documented convention reads the cipher key from getIv() and the IV from
     * getKey().
     */
    void setParams(KeyIvPair keyInfo);

    void setKey(Object key);

    void setIv(Object iv);

    byte[] encrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    /**
     * Works on length bytes starting at offset instead of the whole array.
     */
    byte[] encrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    void encryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException;

    byte[] decrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    byte[] decrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    void decryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException;

    /**
     * In AesCipher and LeaEngine, init stores the parameters and rebuilds state at once; mode 1,
     * Cipher.ENCRYPT_MODE, encrypts and any other value decrypts.
     */
    void init(int mode, KeyIvPair keyInfo)
            throws InvalidKeyException, InvalidAlgorithmParameterException;
}
