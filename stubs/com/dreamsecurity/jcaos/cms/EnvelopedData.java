/*
 * Stand-in for the JCA/OS toolkit's CMS EnvelopedData (a commercial library that cannot be
 * had), over BouncyCastle's ASN.1 classes. decrypt finds the recipient whose issuer and serial
 * number match the certificate and recovers the content key with its RSA private key, named by
 * the content encryption algorithm's OID (EnvelopedDataGenerator.OIDS).
 */
package com.dreamsecurity.jcaos.cms;

import com.dreamsecurity.jcaos.exception.NotForUserException;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;

public class EnvelopedData {
    private final org.bouncycastle.asn1.cms.EnvelopedData data;
    private Key key;

    EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData data) {
        this.data = data;
    }

    public static EnvelopedData getInstance(byte[] encoded) throws IOException {
        try {
            return new EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData.getInstance(
                    ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded)).getContent()));
        } catch (RuntimeException e) {
            throw new IOException("Not an EnvelopedData - " + e.getMessage());
        }
    }

    public byte[] getEncoded() throws IOException {
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, data).getEncoded(ASN1Encoding.DER);
    }

    public void decrypt(X509Certificate recipient, PKCS8PrivateKeyInfo privateKey) throws NotForUserException {
        java.security.cert.X509Certificate cert = recipient.toCertificate();
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        for (int i = 0; i < data.getRecipientInfos().size(); i++) {
            KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(
                    RecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(i)).getInfo());
            IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId());
            if (!issuer.equals(id.getName()) || !cert.getSerialNumber().equals(id.getSerialNumber().getValue()))
                continue;
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
                key = new SecretKeySpec(rsa.doFinal(info.getEncryptedKey().getOctets()), algorithm());
                return;
            } catch (GeneralSecurityException e) {
                throw new NotForUserException("The private key does not open the envelope - " + e.getMessage());
            }
        }
        throw new NotForUserException("The certificate is not a recipient of the envelope.");
    }

    public Key getKey() {
        return key;
    }

    private String algorithm() {
        int i = Arrays.asList(EnvelopedDataGenerator.OIDS).indexOf(data.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm());
        if (i < 0)
            throw new IllegalStateException("Unknown content encryption algorithm");
        return EnvelopedDataGenerator.ALGORITHMS[i];
    }

    public AlgorithmParameterSpec getParameter() {
        algorithm();
        return new IvParameterSpec(ASN1OctetString.getInstance(
                data.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters()).getOctets());
    }
}
