/*
 * Builds the CMS EnvelopedData that seals a content key for recipient certificates without
 * carrying the payload. Recipients are added first; generate() then attaches their subject names
 * as an unprotected attribute and produces the envelope, and createCipher() gives an encrypting
 * CBC cipher over the generator's key so the caller encrypts the payload separately.
 */
package com.alrilio.japi.util.envelope;

import com.dreamsecurity.jcaos.Environment;
import com.dreamsecurity.jcaos.asn1.ASN1EncodableVector;
import com.dreamsecurity.jcaos.asn1.ASN1InputStream;
import com.dreamsecurity.jcaos.asn1.DERObject;
import com.dreamsecurity.jcaos.asn1.DERSequence;
import com.dreamsecurity.jcaos.cms.EnvelopedData;
import com.dreamsecurity.jcaos.cms.EnvelopedDataGenerator;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.exception.UseOrderException;
import com.dreamsecurity.jcaos.x509.X509Certificate;
import com.dreamsecurity.jcaos.x509.X509GeneralName;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EnvelopeGenerator {
    private final EnvelopedDataGenerator generator;
    /**
     * Subject names of accepted recipients in the order added, read by generate().
     */
    private ArrayList recipientNames;

    static {
        // Runs once at class load, pointing the JCAOS library's JCE work at the JCAOS provider.
        Environment.setJCEProvider("JCAOS");
    }

    public EnvelopeGenerator() {
        this("ARIA");
    }

    public EnvelopeGenerator(String algorithm) {
        this.recipientNames = new ArrayList();
        this.generator = new EnvelopedDataGenerator(algorithm);
        this.generator.addOption(1);
        // The content is an empty byte array and is left out of the encoding, so the envelope
        // holds only recipient and key information.
        this.generator.dontIncludeContent();
        this.generator.setContent("".getBytes());
    }

    public void addRecipient(X509Certificate cert) throws IOException, ParsingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, NoSuchModeException {
        boolean[] brUsage = cert.getKeyUsage();
        // Key-usage bits 2 and 3 must both be set; otherwise an IOException naming the subject is
        // thrown and nothing is added.
        if (!brUsage[2] || !brUsage[3]) {
            throw new IOException((new StringBuffer("cert (")).append(cert.getSubjectDN().getName()).append(") is not kmCert. ").toString());
        } else {
            this.generator.addRecipient(cert);
            this.recipientNames.add(X509GeneralName.getInstance(cert.getSubjectDN()));
        }
    }

    public EnvelopedData generate() throws IOException, InvalidKeySpecException, InvalidParameterSpecException, ParsingException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, NoSuchProviderException, IllegalBlockSizeException, InvalidAlgorithmParameterException, UseOrderException, NoSuchModeException {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        int n = this.recipientNames.size();

        for (int i = 0; i < n; ++i) {
            DERObject recipName = null;
            Object object = this.recipientNames.get(i);
            // X509GeneralName entries are DER-encoded here and byte arrays are parsed as
            // already-encoded DER, so both forms land in one sequence in recipient order.
            if (object instanceof X509GeneralName) {
                recipName = ((X509GeneralName) object).toASN1Object().getDERObject();
            } else if (object instanceof byte[]) {
                byte[] rawData = (byte[]) object;
                recipName = (new ASN1InputStream(rawData)).readObject();
            }

            vector.add(recipName);
        }

        // Added before generator.generate() so the name sequence is part of the envelope it
        // produces.
        this.generator.addUnprotectedAttribute("1.2.410.21464.4.1", new DERSequence(vector));
        return this.generator.generate();
    }

    public Key getKey() {
        return this.generator.getKey();
    }

    public AlgorithmParameterSpec getParameter() {
        return this.generator.getParameter();
    }

    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The transformation is the key's algorithm plus /CBC/PKCS5Padding, e.g.
        // ARIA/CBC/PKCS5Padding for an ARIA key; BaseEnvelopeCipher.decryptStream builds the same
        // string.
        Cipher cipher = Cipher.getInstance((new StringBuffer(String.valueOf(this.getKey().getAlgorithm()))).append("/CBC/PKCS5Padding").toString());
        cipher.init(Cipher.ENCRYPT_MODE, this.getKey(), this.getParameter());
        return cipher;
    }
}
