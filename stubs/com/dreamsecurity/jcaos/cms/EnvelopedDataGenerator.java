/*
 * Stand-in for the JCA/OS toolkit's CMS EnvelopedData generator (a commercial library that
 * cannot be had). It makes a content key of the named algorithm (ARIA, SEED or AES in CBC mode,
 * 128 bits, labelled by its standard OID) and an IV,
 * encrypts the key for each recipient with RSA (PKCS#1 v1.5 key transport, recipient named by
 * issuer and serial number) and builds the EnvelopedData with BouncyCastle's ASN.1 classes.
 * The content itself is not put inside the envelope (dontIncludeContent).
 */
package com.dreamsecurity.jcaos.cms;

import com.dreamsecurity.jcaos.asn1.DERSequence;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EnvelopedDataGenerator {
    /** The content-key algorithms and their CBC OIDs, in the same order. */
    static final String[] ALGORITHMS = {"ARIA", "SEED", "AES"};
    static final ASN1ObjectIdentifier[] OIDS = {NSRIObjectIdentifiers.id_aria128_cbc, KISAObjectIdentifiers.id_seedCBC,
            NISTObjectIdentifiers.id_aes128_CBC};

    private final ASN1ObjectIdentifier oid;
    private final SecretKey key;
    private final IvParameterSpec iv;
    private final ASN1EncodableVector recipients = new ASN1EncodableVector();
    private final ASN1EncodableVector attributes = new ASN1EncodableVector();

    public EnvelopedDataGenerator(String algorithm) {
        int i = Arrays.asList(ALGORITHMS).indexOf(algorithm.toUpperCase());
        if (i < 0)
            throw new IllegalArgumentException("Unknown content encryption algorithm " + algorithm);
        this.oid = OIDS[i];
        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[16];
        byte[] ivBytes = new byte[16];
        random.nextBytes(keyBytes);
        random.nextBytes(ivBytes);
        this.key = new SecretKeySpec(keyBytes, ALGORITHMS[i]);
        this.iv = new IvParameterSpec(ivBytes);
    }

    public void addOption(int option) {
    }

    public void dontIncludeContent() {
    }

    /**
     * In this stub the content is ignored and generate() leaves the encrypted content out, so the
     * caller must encrypt the content itself with getKey() and getParameter(). The toolkit's
     * generator, which offers dontIncludeContent() to leave content out, otherwise puts the
     * encrypted content it is given into the envelope.
     */
    public void setContent(byte[] content) {
    }

    public void addRecipient(X509Certificate recipient) throws NoSuchModeException {
        try {
            java.security.cert.X509Certificate cert = recipient.toCertificate();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            IssuerAndSerialNumber id = new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
            recipients.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(id),
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(rsa.doFinal(key.getEncoded())))));
        } catch (GeneralSecurityException e) {
            throw new NoSuchModeException("The recipient's key does not take RSA key transport - " + e.getMessage());
        }
    }

    public void addUnprotectedAttribute(String oid, DERSequence value) {
        attributes.add(new Attribute(new ASN1ObjectIdentifier(oid), new DERSet(value.primitive)));
    }

    public EnvelopedData generate() {
        EncryptedContentInfo info = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(oid, new DEROctetString(iv.getIV())), null);
        return new EnvelopedData(new org.bouncycastle.asn1.cms.EnvelopedData(null, new DERSet(recipients), info,
                attributes.size() > 0 ? new Attributes(attributes) : null));
    }

    public SecretKey getKey() {
        return key;
    }

    public AlgorithmParameterSpec getParameter() {
        return iv;
    }
}
