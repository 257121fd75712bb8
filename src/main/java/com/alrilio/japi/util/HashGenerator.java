package com.alrilio.japi.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <pre>
 * HashGenerator Class
 * 해쉬 코드 생성을 위한 유틸 클래스
 *
 * </pre>
 */
public class HashGenerator {
    public static final String ALGORITHM_SHA1   = "SHA-1";
    public static final String ALGORITHM_SHA256 = "SHA-256";
    public static final String ALGORITHM_SHA384 = "SHA-384";
    public static final String ALGORITHM_SHA512 = "SHA-512";

    /**
     * @param   buff    <code>byte</code> array, to generate hash code
     *
     * @return  generated hash code
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static String genHashValue(byte[] buff) throws NoSuchAlgorithmException {
        return new String(genHash(buff), Charset.forName("ISO-8859-1"));
    }

    /**
     * @param   buff    <code>byte</code> array, to generate hash code
     *
     * @return  generated hash code
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(byte[] buff) throws NoSuchAlgorithmException {
        return genHash(ALGORITHM_SHA256, buff);
    }

    /**
     * @param   buff    <code>byte</code> array, to generate hash code
     *
     * @return  generated hash code
     * @throws  IOException    failed to encode
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static String genHashAsStringToBase64(byte[] buff) throws NoSuchAlgorithmException, IOException {
    	return Base64.encodeBase64StringUnChunked(genHash(buff));
    }
    
    
    
    /**
     * @param   buff    <code>byte</code> array, to generate hash code
     * @param   offset  offset of data
     * @param   length  length to generate hash code
     *
     * @return  generated hash code
     * @throws  DigestException    failed to generate hash code
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(byte[] buff, int offset, int length)
            throws NoSuchAlgorithmException, DigestException {
        return genHash(ALGORITHM_SHA256, buff, offset, length);
    }

    /**
     * @param   algorithm   hash code generation algorithm
     * @param   buff        <code>byte</code> array, to generate hash code
     *
     * @return  generated hash code
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(String algorithm, byte[] buff) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(getAlgorithm(algorithm));
        return md.digest(buff);
    }

    /**
     * @param   algorithm   hash code generation algorithm
     * @param   buff        <code>byte</code> array, to generate hash code
     * @param   offset      offset of data
     * @param   length      length to generate hash code
     *
     * @return  generated hash code
     * @throws  DigestException    failed to generate hash code
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(String algorithm, byte[] buff, int offset, int length)
            throws NoSuchAlgorithmException, DigestException {
        MessageDigest md = MessageDigest.getInstance(getAlgorithm(algorithm));
        md.update(buff, offset, length);
        return md.digest();
    }

    /**
     * @param   contentStream    <code>InputStream</code> to get data, to generate hash code
     *
     * @return  generated hash code
     * @throws  IOException    failed to read the stream
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(InputStream contentStream) throws NoSuchAlgorithmException, IOException {
        return genHash(ALGORITHM_SHA256, contentStream);
    }
    
    /**
     * @param   algorithm    hash code generation algorithm
     * @param   contentStream    <code>InputStream</code> to get data, to generate hash code
     *
     * @return  generated hash code
     * @throws  IOException    failed to read the stream
     * @throws  NoSuchAlgorithmException    couldn't find hash code generation algorithm
     */
    public static byte[] genHash(String algorithm, InputStream contentStream) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(getAlgorithm(algorithm));
        return digestStream(contentStream, md);
    }
    
	protected static byte[] digestStream(InputStream contentStream, MessageDigest md) throws IOException {
		byte[] buff = new byte[4096];
		int readLen = -1;
        int toatlLen = 0;
        while( (readLen = contentStream.read(buff)) > 0 ) {
            if (readLen < buff.length) {
                md.update(ByteArrayUtil.copyRange(buff, 0, readLen));
            } else {
                md.update(buff);
            }
            toatlLen += readLen;
        }
        if (toatlLen > 0) {
            return md.digest();
        } else {
        	throw new EOFException("Content is EOF for generate hash!"); 
        }
	}
	
	public static String getAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        if (algorithm == null || algorithm.length() < 1) throw new IllegalArgumentException();
        algorithm = algorithm.toUpperCase();
        if (algorithm.indexOf("SHA") >= 0) {
            if (algorithm.indexOf("256") > 0) {
                return ALGORITHM_SHA256;
            } else if (algorithm.indexOf("512") > 0) {
                return ALGORITHM_SHA512;
            } else if ((algorithm.indexOf("SHA1") >= 0) || (algorithm.indexOf("SHA-1") >= 0)) {
                return ALGORITHM_SHA1;
            } else if (algorithm.indexOf("384") > 0) {
                return ALGORITHM_SHA384;
            }
        }
        return algorithm;
    }

}
