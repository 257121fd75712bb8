/*
 * Decrypts a password-protected PKCS#8 private key: it installs JCAOSProvider, parses the bytes
 * with PKCS8 and returns the decrypted key info, passing parse, algorithm and password failures to
 * the caller as the declared exceptions.
 */
package com.alrilio.japi.util;

import com.dreamsecurity.JCAOSProvider;
import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;

import java.io.IOException;

import javax.crypto.NoSuchPaddingException;

public class Pkcs8Decryptor {
    public static PKCS8PrivateKeyInfo decrypt(byte[] data, byte[] passwordBytes) throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, NoSuchPaddingException, java.security.NoSuchProviderException, java.security.InvalidAlgorithmParameterException,
            IOException, ParsingException, AlgorithmException, NoSuchModeException, ConfirmPasswordException {
        // Runs on every call, before the PKCS8 object is built and decrypted.
        JCAOSProvider.installProvider();
        PKCS8 pkcs8 = new PKCS8(data);
        return pkcs8.decrypt(passwordBytes);
    }
}
