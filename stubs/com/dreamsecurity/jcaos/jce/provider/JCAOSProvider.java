/*
 * Stand-in for the JCA/OS toolkit's JCE provider, a commercial library that cannot be had.
 * It registers, once, a provider named "JCAOS" whose services are BouncyCastle's, and makes
 * BouncyCastle's own provider ("BC") available too. BouncyCastle has no "SSLPadding" or
 * "HashPadding", so those paddings are not offered here.
 */
package com.dreamsecurity.jcaos.jce.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCAOSProvider extends Provider {
    public static final String PROVIDER_NAME = "JCAOS";

    public JCAOSProvider() {
        super(PROVIDER_NAME, 1.0, "JCA/OS stand-in over BouncyCastle");
        putAll(new BouncyCastleProvider());
    }

    public static synchronized void installProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
        if (Security.getProvider(PROVIDER_NAME) == null)
            Security.addProvider(new JCAOSProvider());
    }
}
