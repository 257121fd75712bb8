/*
 * Stand-in for the JCA/OS toolkit's ASN.1 reader (a commercial library that cannot be had),
 * over BouncyCastle's.
 */
package com.dreamsecurity.jcaos.asn1;

import java.io.IOException;

public class ASN1InputStream {
    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(byte[] data) {
        this.in = new org.bouncycastle.asn1.ASN1InputStream(data);
    }

    public DERObject readObject() throws IOException {
        return new DERObject(in.readObject());
    }
}
