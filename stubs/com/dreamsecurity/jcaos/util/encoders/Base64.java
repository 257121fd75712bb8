/*
 * Stand-in for the JCA/OS toolkit's Base64 encoder, a commercial library that cannot be had.
 * Standard Base64, handed on to BouncyCastle's encoder.
 */
package com.dreamsecurity.jcaos.util.encoders;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }
}
