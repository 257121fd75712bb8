/*
 * Stand-in for the JCA/OS toolkit's GeneralName (a commercial library that cannot be had):
 * a directory name, encoded by BouncyCastle.
 */
package com.dreamsecurity.jcaos.x509;

import com.dreamsecurity.jcaos.asn1.DERObject;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

public class X509GeneralName {
    private final GeneralName name;

    private X509GeneralName(GeneralName name) {
        this.name = name;
    }

    public static X509GeneralName getInstance(Principal subject) {
        return new X509GeneralName(new GeneralName(X500Name.getInstance(((X500Principal) subject).getEncoded())));
    }

    public DERObject toASN1Object() {
        return new DERObject(name.toASN1Primitive());
    }
}
