/*
 * Computes HMAC tags with the JCE Mac API and maps loose algorithm names onto HMAC names. The
 * shorter overloads fill in the whole buffer and HmacSHA256 before reaching the full overload,
 * which creates a fresh Mac per call so no state carries between calls.
 */
package com.alrilio.japi.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 * HmacUtil Class
 * Hmac 생성을 위한 유틸 클래스
 *
 * </pre>
 */
public class HmacUtil {

    public static byte[] hmac(byte[] key, byte[] buff)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // A null buff fails here on buff.length, before any Mac is created.
        return hmac(key, buff, 0, buff.length);
    }

    public static byte[] hmac(byte[] key, byte[] buff, int offset, int length)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return hmac("HmacSHA256", key, buff, offset, length);
    }

    public static byte[] hmac(String algorithm, byte[] key, byte[] buff, int offset, int length)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        // The key spec is labelled with the same algorithm name the Mac was requested with.
        mac.init(new SecretKeySpec(key, algorithm));

        mac.update(buff, offset, length);
        return mac.doFinal();
    }

    public static String hmacAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        if (algorithm == null) {
            throw new NullPointerException("Algorithm is null.");
        }
        if (algorithm.length() < 1) {
            throw new IllegalArgumentException(new StringBuffer()
                    .append("Invalid argument algorithm. - length of zero.").toString());
        }
        algorithm = algorithm.toUpperCase();
        // Matching uses upper-cased text. "sha-256" finds "256" past index 0 and gives HmacSHA256,
        // and "sha1" gives HmacSHA1. Anything else comes back upper-cased as given, so "sha-512"
        // returns "SHA-512".
        if (algorithm.indexOf("SHA") >= 0) {
            if (algorithm.indexOf("256") > 0) {
                return "HmacSHA256";
            } else if ((algorithm.indexOf("SHA1") >= 0) || (algorithm.indexOf("SHA-1") >= 0)) {
                return "HmacSHA1";
            }
        }
        return algorithm;
    }

}
