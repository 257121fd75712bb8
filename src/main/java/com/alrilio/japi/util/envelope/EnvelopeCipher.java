package com.alrilio.japi.util.envelope;

import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.NotForUserException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.exception.UseOrderException;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.cipher.CipherContext;
import com.alrilio.japi.cipher.FileDecryptHeader;
import com.alrilio.japi.cipher.FileHeader;
import com.alrilio.japi.mgr.policyManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EnvelopeCipher extends BaseEnvelopeCipher {

    public static FileHeader encryptFile2(File certFile, File inFile, File outFile, String fileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IOException, ParsingException, NoSuchModeException, UseOrderException {
        return encryptFile(certFile, inFile, outFile, fileName);
    }

    public static FileDecryptHeader decryptFile2(File certFile, File keyFile, byte[] pwd, File inFile, File outDir) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, ParsingException, NoSuchModeException, NotForUserException, AlgorithmException, ConfirmPasswordException {
        return decryptFile(certFile, keyFile, pwd, inFile, outDir);
    }

    public static FileHeader encryptWithPolicy(String name, File certFile, File inFile, File outFile, String fileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IOException, ParsingException, NoSuchModeException, UseOrderException {
        CipherContext ctx = null;

        try {
            ctx = policyManager.getPolicy(name);
            CipherEngine e = ctx.cipherEngine;
            e.init(1, ctx.getKeyMaterial());
            FileHeader header = encryptFileWrapped(certFile, inFile, outFile, fileName, e);
            return header;
        } finally {
            if (ctx != null) {
                policyManager.freePolicy(ctx);
            }

        }
    }

    public static FileDecryptHeader decryptWithPolicy(String name, File certFile, File keyFile, byte[] pwd, File inFile, File outDir) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, ParsingException, NoSuchModeException, NotForUserException, AlgorithmException, ConfirmPasswordException {
        CipherContext ctx = null;

        try {
            ctx = policyManager.getPolicy(name);
            CipherEngine e = ctx.cipherEngine;
            e.init(2, ctx.getKeyMaterial());
            FileDecryptHeader header = decryptFileWrapped(certFile, keyFile, pwd, inFile, outDir, e);
            return header;
        } finally {
            if (ctx != null) {
                policyManager.freePolicy(ctx);
            }

        }
    }

}
