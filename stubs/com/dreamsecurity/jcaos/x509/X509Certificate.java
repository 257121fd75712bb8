/*
 * Stand-in for the JCA/OS toolkit's X.509 certificate (a commercial library that cannot be
 * had): the JDK's certificate parser (DER or PEM) behind the members the code calls.
 */
package com.dreamsecurity.jcaos.x509;

import com.dreamsecurity.jcaos.exception.ParsingException;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class X509Certificate {
    private final java.security.cert.X509Certificate cert;

    private X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    public static X509Certificate getInstance(byte[] encoded) throws ParsingException {
        try {
            return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded)));
        } catch (CertificateException e) {
            throw new ParsingException(e.getMessage());
        }
    }

    public static X509Certificate getInstance(X509Certificate cert) {
        return new X509Certificate(cert.cert);
    }

    /** The JDK certificate, for the other stand-ins. */
    public java.security.cert.X509Certificate toCertificate() {
        return cert;
    }

    /** The nine keyUsage bits; all false when the certificate has no keyUsage extension. */
    public boolean[] getKeyUsage() {
        boolean[] usage = cert.getKeyUsage();
        return usage != null ? usage : new boolean[9];
    }

    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }
}
