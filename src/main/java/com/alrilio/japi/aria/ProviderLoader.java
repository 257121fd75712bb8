package com.alrilio.japi.aria;

import com.dreamsecurity.JCAOSProvider;
import com.dreamsecurity.jcaos.Environment;
import com.alrilio.japi.cipher.License;
import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.provider.SecurityProviders;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;

/**
 * A SymmetricCipher on an installed JCE provider. getCipher checks the licence first and falls
 * back to the PaddedCipherSpi ciphers when no provider serves the algorithm.
 */
public class ProviderLoader extends SymmetricCipher {
    /**
     * Read once at class load; when true, isKeyLengthAllowed accepts every key length without
     * asking the JCE.
     */
    private static boolean      skipCheck     = AlgorithmBase.isUnlimitedKeyLength();
    /**
     * Set when the JCA/OS providers cannot be installed; after that getCipher always returns the
     * PaddedCipherSpi fallback.
     */
    private static boolean providerFailed = false;

    /**
     * Starting non-null makes the first getCipher call verify the licence.
     */
    private static Throwable    initError     = new Exception("EMPTY"); // Non-null until the licence check has succeeded.

    ProviderLoader(String algorithm, String provider) {
        super(algorithm, provider);
    }

    /**
     * The provider's cipher for the full transformation, e.g. "ARIA/CBC/PKCS5Padding".
     */
    CipherEngine withTransformation(String transformation) {
        return setTransformation(transformation);
    }

    /**
     * Installs the JCA/OS providers and, if available, the KCMVP provider, then verifies the licence.
     *
     * @return false if the JCA/OS providers could not be installed
     * @throws Throwable if licence verification fails
     */
    public static boolean installProviders() throws Throwable {
        // JCA/OS Provider Initialization
        try {
            // A missing library throws here and lands in the outer catch, which sets
            // providerFailed.
            Class.forName("com.dreamsecurity.JCAOSProvider");
            JCAOSProvider.installProvider();
            com.dreamsecurity.jcaos.jce.provider.JCAOSProvider.installProvider();
            try {
                // The KCMVP provider is optional: any failure from here on is swallowed and leaves
                // providerFailed false.
                Class.forName("com.dreamsecurity.kcmv.jce.provider.MagicJCryptoProvider");
                com.dreamsecurity.kcmv.jce.provider.MagicJCryptoProvider.installProvider();

                // Check whether any of these modules is installed
                String[] licenceClasses = {"com.dreamsecurity.magicline.Version", "com.dreamsecurity.e2e.MagicSE2",
                        "com.dreamsecurity.mle2e.MLe2e", "com.dreamsecurity.magicline.certverify.MagicLineConfig",
                        "com.dreamsecurity.magicca.common.constants.MagicCAConstants"};
                boolean installed = false;
                int loop = 0;
                // Stops at the first class found; the loop only decides whether any of them is
                // present.
                for (int len = licenceClasses.length; loop < len && !installed; loop++) {
                    try {
                        Class.forName(licenceClasses[loop]);
                        installed = true;
                    } catch (ClassNotFoundException cne) {
                        //ignore
                    }
                }

                if (!installed) {
                    // No module found: use the first preferred provider
                    Environment.setJCEProvider( SecurityProviders.PREFERRED_PROVIDERS[0] );
                }
            } catch (Throwable ignore) {
                // ignore
            }
        } catch (Throwable t) {
            providerFailed = true;
        }
        // end JCA/OS Provider Initialization.

        try{
            // Runs even when the providers failed; a failure is kept in initError, so getCipher
            // tries again and reports it.
            verifyLicence();
        } catch (Throwable t) {
            initError = t;
            throw t;
        }

        // false if the JCA/OS providers could not be installed
        return !providerFailed;
    }

    private static void verifyLicence() throws Throwable {
        License.loadDefault().validate();
    }

    public static CipherEngine getCipher(String algorithm, int keyLen) throws AlgorithmException, MDBException {
        // After one success the check is skipped; after a failure every call verifies again.
        if( MDBUtils.isExist(initError) ) {
            try {
                verifyLicence();
                initError = null;
                StringUtil.writeTempFile("checkJcaosLicence:Success".getBytes());
            } catch( Throwable th ) {
                throw new MDBException(StringUtil.null2void(th));
            }
        }

        // Checked after the licence, so a null algorithm still triggers verification.
        if (algorithm == null) throw new NullPointerException("Algorithm is empty.");

        if (!providerFailed) {
            // Keep only the algorithm name of a transformation such as "AES/CBC/PKCS5Padding"
            String alg = algorithm.replaceAll("([a-zA-Z0-9])/.*","$1");

            Provider provider = getProvider( alg );

            // Without a provider or with a key too long for the JCE, this falls through to the
            // software cipher.
            if (provider != null && isKeyLengthAllowed( alg, keyLen)) {
                // The bare name picks the provider; the full transformation is passed on.
                return new ProviderLoader(alg, provider.getName()).withTransformation(algorithm);
            }
        }
        return PaddedCipherSpi.create(algorithm);
    }


    protected static Provider getProvider(String algorithm) {
        // Looks up by JCA service key, e.g. "Cipher.AES".
        return SecurityProviders.getProvider("Cipher." + algorithm);
    }


    //===========================================================================
    // Check of allowable key length and key length
    //===========================================================================
    public static int getMaxKeyLength(String algorithm) throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Class<?> cls = Class.forName("javax.crypto.Cipher");
        Method method = cls.getMethod("getMaxAllowedKeyLength", new Class[] { String.class });
        // The method is static, so the receiver is ignored; the name is upper-cased, e.g. "aes"
        // becomes "AES".
        Object keyLength = method.invoke(cls, algorithm.toUpperCase());
        return (keyLength != null) ? (Integer) keyLength : -1;
    }

    public static boolean isKeyLengthAllowed(String algorithm, int keyLen) {
        // Only checked when a key length is given and unlimited key lengths are not known to be available
        if (keyLen > 0 && !skipCheck) {
            try {
                // keyLen is in bytes and the JCE limit in bits: a 32-byte key needs a limit of at
                // least 256. Any failure counts as not allowed.
                return getMaxKeyLength(algorithm) >= keyLen*8;
            } catch (Throwable t) {
                return false;
            }
        } else {
            return true;
        }
    }
}
