/*
 * Stand-in for the JCA/OS toolkit's ASN.1 vector (a commercial library that cannot be had),
 * over BouncyCastle's.
 */
package com.dreamsecurity.jcaos.asn1;

public class ASN1EncodableVector {
    final org.bouncycastle.asn1.ASN1EncodableVector vector = new org.bouncycastle.asn1.ASN1EncodableVector();

    public void add(DERObject object) {
        vector.add(object.primitive);
    }
}
