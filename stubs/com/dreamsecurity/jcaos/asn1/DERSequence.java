/*
 * Stand-in for the JCA/OS toolkit's DER sequence (a commercial library that cannot be had),
 * over BouncyCastle's.
 */
package com.dreamsecurity.jcaos.asn1;

public class DERSequence extends DERObject {
    public DERSequence(ASN1EncodableVector vector) {
        super(new org.bouncycastle.asn1.DERSequence(vector.vector));
    }
}
