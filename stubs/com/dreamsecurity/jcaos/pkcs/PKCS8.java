/*
 * Stand-in for the JCA/OS toolkit's encrypted PKCS#8 private key (a commercial library that
 * cannot be had), DER or PEM; BouncyCastle decrypts it.
 */
package com.dreamsecurity.jcaos.pkcs;

import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.ParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemReader;

public class PKCS8 {
    private final PKCS8EncryptedPrivateKeyInfo info;

    public PKCS8(byte[] data) throws ParsingException {
        try {
            if (new String(data, 0, Math.min(data.length, 11), "US-ASCII").equals("-----BEGIN "))
                data = new PemReader(new InputStreamReader(new ByteArrayInputStream(data), "US-ASCII")).readPemObject().getContent();
            this.info = new PKCS8EncryptedPrivateKeyInfo(data);
        } catch (IOException e) {
            throw new ParsingException(e.getMessage());
        }
    }

    public PKCS8PrivateKeyInfo decrypt(byte[] password) throws ConfirmPasswordException {
        try {
            return new PKCS8PrivateKeyInfo(new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPrivateKey(
                    info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder()
                            .setProvider(new BouncyCastleProvider()).build(new String(password, "UTF-8").toCharArray()))));
        } catch (Exception e) {
            throw new ConfirmPasswordException("The password does not open the private key - " + e.getMessage());
        }
    }
}
