/*
 * Wraps the ARIA cipher from the installed security provider. Through createCipher it decides
 * whether callers get that cipher or the PaddedCipherSpi implementation of the same transformation
 * string.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.MagicDBAPI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AriaProviderCipher extends SymmetricCipher {
    /**
     * Evaluated once, when the class loads; if installProvider reports failure, every createCipher
     * call takes the fallback path.
     */
    private static final boolean useFallback = !MagicDBAPI.installProvider();
    
    AriaProviderCipher(String algorithm) {
    	super(algorithm);
    }

    public byte[] encrypt(final byte[] binary) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		return crypt(Cipher.ENCRYPT_MODE, binary);
	}
	
	public byte[] decrypt(final byte[] binary) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		return crypt(Cipher.DECRYPT_MODE, binary);
	}

    public static CipherEngine createDefault() {
    	return createCipher("ARIA/CBC/PKCS5Padding");
    }

    public static CipherEngine createCipher(String transformation) {
    	// The provider path needs both unlimited key length and an installed provider; failing
    	// either returns PaddedCipherSpi.create(transformation).
    	return (isUnlimitedKeyLength() && !useFallback)
				? new AriaProviderCipher("ARIA").setTransformation(transformation)
				: PaddedCipherSpi.create(transformation);
    }
}
