/*
 * Wraps a native string encryption library, which is loaded once at class initialization with the
 * outcome recorded in loaded. The public encrypt and decrypt calls turn the key into EUC-KR bytes,
 * replace null option strings with empty ones, call the matching native routine and decode the
 * returned bytes as EUC-KR text. The two-argument overloads use a separate native pair that takes
 * only the value and the key. The PlugIn_ methods forward unchanged to the plain ones, and
 * getLastError exposes the native side's last error text.
 */
package com.solledex.jni;

import java.io.UnsupportedEncodingException;

public class MagicDBJNI
{
	public static final String version = "1.0.0.1";

	/**
	 * Set once by the static block; false means the library load threw.
	 */
	public static final boolean loaded;
	static
	{
		System.out.println("MagicDBJNI");
		boolean l = false;
		// Throwable is caught so a missing library leaves the class usable with loaded false
		// instead of failing initialization.
		try {
			System.loadLibrary("SolleDexJni");
			l = true;
		} catch (Throwable err) {
			l = false;
			System.err.println(err.toString());
		}
		loaded = l;
		System.out.println("MagicDBJNI:" + loaded);
	}

	private static native byte[] SolleDex_StringEnc(String msg, byte[] key, int key_len, String opt_pri,
			 				  String opt_pub, String opt_algo, String opt_padding, String opt_keytype, String encoding)			  ;

	private static native byte [] SolleDex_StringDec(String msg, byte[] key, int key_len, String enc_pri,
			 				  String dec_pub, String opt_algo, String opt_padding, String opt_keytype, String encoding);

	private static native String SolleDex_GetLastError();

	private static native int SolleDex_ClearPolicy(String opt_algo, String opt_key_algo, String opt_key_size, String opt_ext);

	private static native byte[] SolleDex_StringEnc3(String msg, byte[] key, int key_len);
	private static native byte [] SolleDex_StringDec3(String msg, byte[] key, int key_len);


	public static String encrypt( String value, String szKey, String opt_pri, String opt_pub, String opt_algo, String opt_padding, String opt_keytype, String encoding ) throws Exception
	{
		// A null key yields null bytes and a key length of 0, and each null option becomes an
		// empty string before the native call.
		byte[] keyData = getBytes(szKey, "euc-kr");
		int keySize = 0;
		if( keyData != null )
			keySize = keyData.length;

		byte[] enc = SolleDex_StringEnc( value, keyData, keySize, nullToEmpty(opt_pri)
														   				   , nullToEmpty(opt_pub)
														   				   , nullToEmpty(opt_algo)
														   				   , nullToEmpty(opt_padding)
														   				   , nullToEmpty(opt_keytype)
														   				   , nullToEmpty(encoding) );
		return decodeBytes(enc, "euc-kr");
	}

	public static String decrypt(String value, String szKey, String dec_pri, String dec_pub, String algo, String padding, String keytype, String szEncoding) throws Exception
	{
		String returnValue;

		// A null or empty key is returned as is, so decrypt yields null or "" without reaching the
		// native code.
		if( szKey == null ) return szKey;
		if( szKey == "" ) return szKey;
		if( szKey.length() == 0 ) return szKey;

		byte[] keyData = getBytes(szKey, "euc-kr");
		byte[] enc = SolleDex_StringDec( value, keyData, keyData.length, nullToEmpty(dec_pri)
														   					   , nullToEmpty(dec_pub)
														   					   , nullToEmpty(algo)
														   					   , nullToEmpty(padding)
														   					   , nullToEmpty(keytype)
														   					   , nullToEmpty(szEncoding) );
		returnValue = decodeBytes(enc, "euc-kr");

		return returnValue;
	}
	public static String getLastError() throws Exception { return SolleDex_GetLastError(); }
	public static int clearPolicy(String opt_algo, String opt_key_algo, String opt_key_size, String opt_ext) throws Exception {
		// Only opt_algo is passed through unchanged; the other three are converted from null to
		// empty.
		return SolleDex_ClearPolicy(opt_algo, nullToEmpty(opt_key_algo), nullToEmpty(opt_key_size), nullToEmpty(opt_ext));
	}


	public static String PlugIn_encrypt( String value, String szKey, String opt_pri, String opt_pub, String opt_algo, String opt_padding, String opt_keytype, String encoding ) throws Exception
	{
		return encrypt(value, szKey, opt_pri, opt_pub, opt_algo, opt_padding, opt_keytype, encoding);
	}
	public static String PlugIn_decrypt(String value, String szKey, String dec_pri, String dec_pub, String algo, String padding, String keytype, String szEncoding) throws Exception
	{
		return decrypt(value, szKey, dec_pri, dec_pub, algo, padding, keytype, szEncoding);
	}
	public static String PlugIn_getLastError() throws Exception { return getLastError(); }
	public static int PlugIn_clearPolicy(String opt_algo, String opt_key_algo, String opt_key_size, String opt_ext) throws Exception {
		return clearPolicy(opt_algo, opt_key_algo, opt_key_size, opt_ext);
	}

	private static byte[] getBytes(String target, String encoding) throws UnsupportedEncodingException
	{
		if( target == null ) return null;
		return target.getBytes(encoding);
	}
	
	private static String decodeBytes(byte[] byteArray, String encoding) throws UnsupportedEncodingException
	{
		// A null or empty encoding falls back to the platform default charset; every caller here
		// passes euc-kr.
		if( "".equals(encoding) || encoding == null ) return toDefaultString(byteArray);
		
		return new String(byteArray, encoding);
	}
	
	private static String toDefaultString(byte ASCII[])
	{
		return new String(ASCII);
	}
	
	/**
	 * Lets callers omit options while the native side always receives a non-null string.
	 */
	private static String nullToEmpty(String target)
	{
		if( target == null )
			return "";

		return target;
	}

	/**
	 * Uses the reduced native routine that takes only the value and the key; for example, key
	 * "abc" becomes 3 EUC-KR bytes, so key_len is 3.
	 */
	public static String encrypt( String value, String szKey ) throws UnsupportedEncodingException
	{
		byte[] keyData = getBytes(szKey, "euc-kr");
		int keySize = 0;
		if( keyData != null )
			keySize = keyData.length;

		byte[] enc = SolleDex_StringEnc3( value, keyData, keySize );
		return decodeBytes(enc, "euc-kr");
	}

	public static String decrypt( String value, String szKey ) throws UnsupportedEncodingException
	{
		String returnValue;

		// Same empty-key shortcut as the eight-argument decrypt: the key itself is returned.
		if( szKey == null ) return szKey;
		if( szKey == "" ) return szKey;
		if( szKey.length() == 0 ) return szKey;

		byte[] keyData = getBytes(szKey, "euc-kr");
		byte[] enc = SolleDex_StringDec3( value, keyData, keyData.length );
		returnValue = decodeBytes(enc, "euc-kr");

		return returnValue;
	}
	
}

/* vim: set tabstop=4 autoindent: */
