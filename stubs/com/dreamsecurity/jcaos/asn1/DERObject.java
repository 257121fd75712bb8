/*
 * Stand-in for the JCA/OS toolkit's ASN.1 object (a commercial library that cannot be had):
 * a BouncyCastle ASN1Primitive.
 */
package com.dreamsecurity.jcaos.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERObject {
    public final ASN1Primitive primitive;

    public DERObject(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    public DERObject getDERObject() {
        return this;
    }
}
