/*
 * Adds policy-driven outer encryption to the envelope operations: each call looks up a
 * CipherContext by name from policyManager, initializes its CipherEngine in the matching mode with
 * the context's key material, and hands the engine to the Wrapped method of BaseEnvelopeCipher as
 * its BlockTransform. The context goes back to policyManager in a finally block whether the call
 * succeeds or throws.
 */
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
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EnvelopeCipher extends BaseEnvelopeCipher {

    public static FileHeader encryptWithPolicy(String name, File certFile, File inFile, File outFile, String fileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IOException, ParsingException, NoSuchModeException, UseOrderException {
        // Stays null if getPolicy throws, so the finally block only frees a context that was
        // actually obtained.
        CipherContext ctx = null;

        try {
            ctx = policyManager.getPolicy(name);
            CipherEngine e = ctx.cipherEngine;
            e.init(Cipher.ENCRYPT_MODE, ctx.getKeyMaterial());
            // The engine belongs to ctx and is used only within this call; the output file is
            // fully written and closed before freePolicy runs.
            return encryptFileWrapped(certFile, inFile, outFile, fileName, e);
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
            // DECRYPT_MODE here pairs with the ENCRYPT_MODE that encryptWithPolicy uses under the
            // same policy name, so the outer layer written there is removed here.
            e.init(Cipher.DECRYPT_MODE, ctx.getKeyMaterial());
            return decryptFileWrapped(certFile, keyFile, pwd, inFile, outDir, e);
        } finally {
            if (ctx != null) {
                policyManager.freePolicy(ctx);
            }

        }
    }

}
