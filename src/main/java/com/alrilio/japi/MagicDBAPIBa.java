/*
 * Encrypts, decrypts and hashes values under a named policy, keeping parts of a string in plain
 * text when the policy's padding code asks for it. Each cipher method installs the provider,
 * borrows a CipherContext from policyManager by alias, works on the value, and hands the context
 * back with freePolicy in a finally block. This pairs every successful getPolicy with one release,
 * even when the cipher throws. String encryption writes a plain head, a '[' marker, the encoded
 * ciphertext and a plain foot. Decryption locates the marker and the ciphertext span, undoes the
 * encoding and the cipher, and rebuilds the string. The byte methods skip markers and text
 * encoding, and the hash methods use only MessageDigest.
 */
package com.alrilio.japi;

import com.alrilio.japi.cipher.CipherContext;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.HexCodec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Has no fields; the only state shared between calls lives in the contexts policyManager hands
 * out.
 */
public class MagicDBAPIBa {

	/**
	 * Padding codes: F encrypts all; S keeps the first keyBits characters; L keeps all but the
	 * last keyBits; G puts the hex of the first keyBits characters in front and encrypts the whole
	 * value; E keeps the last keyBits; B keeps all after the first keyBits; R encrypts a random
	 * prefix plus the value. Example with S and keyBits 3: "ABCDEFG" gives "ABC[" + enc("DEFG").
	 */
	public static String encrypt(String alias, String yogohansuuModel) throws Exception {
		byte[] planby = null;
		byte[] cryptby = null;
		String headData = "";
		String footData = "";
		String resultData = "";
		CipherContext cipherContext = null;

		// Null or empty input returns before the alias is checked, so an empty value with a null
		// alias does not throw.
		if (yogohansuuModel == "" || yogohansuuModel == null || yogohansuuModel.length() < 1) {
			return yogohansuuModel;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		// Both are trimmed, so spaces around the value are lost and never encrypted.
		alias = alias.trim();
		yogohansuuModel = yogohansuuModel.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			// A null context ends the call with an exception naming the alias; finally skips the
			// release because nothing was borrowed.
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			if ("F".equals(cipherContext.padding)) {
				// A leading '[' marks a value already encrypted, so it is returned rather than
				// encrypted twice.
				if (yogohansuuModel.charAt(0) == '[') {
					return yogohansuuModel;
				}
				planby = yogohansuuModel.getBytes();
				headData = "[";

			} else if ("S".equals(cipherContext.padding)) {
				// A value no longer than keyBits has nothing left to encrypt; a '[' right after
				// the kept head means it is already encrypted.
				if (yogohansuuModel.length() <= cipherContext.keyBits
						|| yogohansuuModel.charAt(cipherContext.keyBits) == '[') {
					return yogohansuuModel;
				}
				headData = yogohansuuModel.substring(0, cipherContext.keyBits) + "[";
				planby = yogohansuuModel.substring(cipherContext.keyBits).getBytes();
			} else if ("L".equals(cipherContext.padding)) {
				// In an already encrypted value the '[' sits blen + 1 characters from the end: len
				// 40 and blen 24 put it at index 15.
				int blen = CommonUtil.computeEncodedLength(cipherContext.blockSize, cipherContext.keyBits, cipherContext.cipherMode);
				int len = yogohansuuModel.length();
				if (len <= cipherContext.keyBits
						|| ((len - blen - 1) > 0 && yogohansuuModel.charAt(len - blen - 1) == '[')) {
					return yogohansuuModel;
				}
				// The last keyBits characters are encrypted and the rest stays plain: keyBits 4
				// turns "12345678" into "1234[" + enc("5678").
				headData = yogohansuuModel.substring(0, len - cipherContext.keyBits) + "[";
				planby = yogohansuuModel.substring(len - cipherContext.keyBits).getBytes();
			} else if ("G".equals(cipherContext.padding)) {
				int len = yogohansuuModel.length();
				if (len <= cipherContext.keyBits || ((cipherContext.keyBits * 2) < len
						&& yogohansuuModel.charAt((cipherContext.keyBits * 2)) == '[')) {
					return yogohansuuModel;
				}
				// Hex takes two digits per byte, so for single-byte text the marker lands at
				// keyBits*2, where the check above looks; the head stays inside the encrypted
				// value too.
				headData = HexCodec.toHexString(yogohansuuModel.substring(0, cipherContext.keyBits).getBytes()) + "[";
				planby = yogohansuuModel.getBytes();
			} else if ("E".equals(cipherContext.padding)) {
				int len = yogohansuuModel.length();
				if (len <= cipherContext.keyBits || yogohansuuModel.charAt(0) == '[') {
					return yogohansuuModel;
				}
				headData = "[";
				// keyBits 2 turns "ABCDE" into "[" + enc("ABC") + "DE".
				footData = yogohansuuModel.substring(len - cipherContext.keyBits);
				planby = yogohansuuModel.substring(0, len - cipherContext.keyBits).getBytes();
			} else if ("B".equals(cipherContext.padding)) {
				if (yogohansuuModel.length() <= cipherContext.keyBits || yogohansuuModel.charAt(0) == '[') {
					return yogohansuuModel;
				}
				headData = "[";
				// keyBits 2 turns "ABCDE" into "[" + enc("AB") + "CDE".
				footData = yogohansuuModel.substring(cipherContext.keyBits);
				planby = yogohansuuModel.substring(0, cipherContext.keyBits).getBytes();
			} else if ("R".equals(cipherContext.padding)) {
				// R has no length rule; any value without a leading '[' is encrypted.
				if (yogohansuuModel.charAt(0) == '[') {
					return yogohansuuModel;
				}
				headData = "[";
				// random prefix of blockSize characters, stripped again on decryption
				planby = (CommonUtil.randomString(cipherContext.blockSize) + yogohansuuModel).getBytes();
			} else {
				throw new Exception("unsupported encryption type");
			}
			// Expiry is checked only after the input is split, so values returned unchanged above
			// skip it; the decrypt methods and numberDec never call it.
			cipherContext.assertNotExpired();
			cryptby = cipherContext.doCipher(Cipher.ENCRYPT_MODE, planby);
			// Any other cipherMode builds the String straight from the ciphertext bytes with the
			// default charset, and decrypt reads it back with getBytes.
			if ("BASE64".equals(cipherContext.cipherMode)) {
				resultData = headData + Base64.encodeBase64StringUnChunked(cryptby);
			} else if ("HEX".equals(cipherContext.cipherMode)) {
				resultData = headData + HexCodec.toHexString(cryptby);
			} else {
				resultData = headData + (new String(cryptby));
			}
			// footData is empty except for E and B.
			return resultData + footData;

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			// Runs on normal return, early return and exception alike, whenever getPolicy returned
			// a context.
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}
	}

	/**
	 * Reverses encrypt for the same alias. A value lacking the marker where its padding code
	 * expects it is returned unchanged, so plain values pass through.
	 */
	public static String decrypt(String alias, String yogohansuuModel) throws Exception {
		String encByte = null;
		byte[] cryptby = null;
		String headData = "";
		String plantext = "";
		String footData = "";
		CipherContext cipherContext = null;
		if (yogohansuuModel == "" || yogohansuuModel == null || yogohansuuModel.length() < 1) {
			return yogohansuuModel;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		alias = alias.trim();
		yogohansuuModel = yogohansuuModel.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			if ("F".equals(cipherContext.padding)) {
				if (yogohansuuModel.charAt(0) != '[') {
					return yogohansuuModel;
				}
				headData = "";
				encByte = yogohansuuModel.substring(1);
			} else if ("S".equals(cipherContext.padding)) {
				// The kept head is the first keyBits characters; the ciphertext starts after the
				// '[' at index keyBits.
				if (yogohansuuModel.length() <= cipherContext.keyBits
						|| yogohansuuModel.charAt(cipherContext.keyBits) != '[') {
					return yogohansuuModel;
				}
				headData = yogohansuuModel.substring(0, cipherContext.keyBits);
				encByte = yogohansuuModel.substring(cipherContext.keyBits + 1);
			} else if ("L".equals(cipherContext.padding)) {
				int blen = CommonUtil.computeEncodedLength(cipherContext.blockSize, cipherContext.keyBits, cipherContext.cipherMode);
				int len = yogohansuuModel.length();
				// The '[' is the last one in the value: a tail of multi-byte characters takes more
				// than blen encoded characters.
				int pos = yogohansuuModel.lastIndexOf('[');
				// The marker must leave at least blen characters after it: len 40 and blen 24
				// accept a '[' at index 15 or earlier.
				if (len <= blen || pos < 0 || pos > len - blen - 1) {
					return yogohansuuModel;
				}
				// Everything before the marker is the plain head, restored ahead of the decrypted
				// tail.
				headData = yogohansuuModel.substring(0, pos);
				encByte = yogohansuuModel.substring(pos + 1);
			} else if ("G".equals(cipherContext.padding)) {
				// A head of multi-byte characters is longer in hex: its '[' ends hex that decodes to
				// keyBits characters.
				int pos = cipherContext.keyBits * 2;
				int bracket = yogohansuuModel.indexOf('[');
				// Example: keyBits 3 and head "ABC" give hex "414243" with the '[' at 6, the
				// default; a later '[' counts only if all before it is hex that decodes to exactly
				// keyBits characters.
				if (bracket > pos && CommonUtil.isHexBytes(yogohansuuModel.substring(0, bracket).getBytes())
						&& new String(HexCodec.decode(yogohansuuModel.substring(0, bracket).getBytes())).length() == cipherContext.keyBits) {
					pos = bracket;
				}
				if (yogohansuuModel.length() <= pos || yogohansuuModel.charAt(pos) != '[') {
					return yogohansuuModel;
				}
				// The hex head is dropped because the ciphertext already holds the whole value,
				// head included.
				headData = "";
				encByte = yogohansuuModel.substring(pos + 1);
			} else if ("E".equals(cipherContext.padding)) {
				int len = yogohansuuModel.length();
				if (len <= cipherContext.keyBits || yogohansuuModel.charAt(0) != '[') {
					return yogohansuuModel;
				}
				headData = "";
				// The last keyBits characters are the plain tail; the ciphertext lies between the
				// '[' and that tail.
				footData = yogohansuuModel.substring(len - cipherContext.keyBits);
				encByte = yogohansuuModel.substring(1, len - cipherContext.keyBits);
			} else if ("B".equals(cipherContext.padding)) {
				int blen = CommonUtil.computeEncodedLength(cipherContext.blockSize, cipherContext.keyBits, cipherContext.cipherMode);
				// blen is the encoded size of the first keyBits characters, so the value must be
				// longer than blen to hold marker and ciphertext.
				if (yogohansuuModel.length() <= blen || yogohansuuModel.charAt(0) != '[') {
					return yogohansuuModel;
				}
				headData = "";
				// As MagicDBAPI's B decrypt does: a head of multi-byte characters takes more
				// ciphertext, so its end steps on until the ciphertext decrypts.
				int len = yogohansuuModel.length();
				// Starts with blen characters after the '[' and widens by one Base64 group of 4 or
				// one hex byte of 2, so with blen 24 and hex, spans of 24, 26, 28 are tried in
				// turn; the rest is the plain foot. Once the span reaches the end of the value,
				// the last failure is thrown.
				for (int end = blen; ; end += "BASE64".equals(cipherContext.cipherMode) ? 4 : 2) {
					footData = yogohansuuModel.substring(Math.min(end + 1, len));
					encByte = yogohansuuModel.substring(1, Math.min(end + 1, len));
					try {
						// This trial result is discarded; the accepted span is decoded and
						// decrypted again below.
						cipherContext.doCipher(Cipher.DECRYPT_MODE, "BASE64".equals(cipherContext.cipherMode)
								? Base64.decodeBase64(encByte.getBytes()) : HexCodec.decode(encByte.getBytes()));
						break;
					} catch (Exception e) {
						if (end + 1 >= len) throw e;
					}
				}
			} else if ("R".equals(cipherContext.padding)) {
				if (yogohansuuModel.charAt(0) != '[') {
					return yogohansuuModel;
				}
				headData = "";
				encByte = yogohansuuModel.substring(1);
			} else {
				throw new Exception("unsupported decryption type");
			}

			// Decoding mirrors the encoding encrypt chose for the same cipherMode.
			if ("BASE64".equals(cipherContext.cipherMode)) {
				cryptby = Base64.decodeBase64(encByte.getBytes());
			} else if ("HEX".equals(cipherContext.cipherMode)) {
				cryptby = HexCodec.decode(encByte.getBytes());
			} else {
				cryptby = encByte.getBytes();
			}
			cryptby = cipherContext.doCipher(Cipher.DECRYPT_MODE, cryptby);
			// For G the head is empty because the decrypted text already starts with the original
			// head.
			plantext = headData + (new String(cryptby)) + footData;
			if ("R".equals(cipherContext.padding)) {
				// Removes blockSize characters from the front, the length encrypt passed to
				// randomString.
				plantext = plantext.substring(cipherContext.blockSize);
			}

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}
		return plantext;
	}

	/**
	 * Digests the trimmed value's default-charset bytes and returns unchunked Base64. No policy,
	 * key or provider install is involved, so equal input always gives equal output.
	 */
	public static String hash(String alias, String yogohansuuModel) throws Exception {
		byte[] byHash = null;
		byte[] byPlain = null;
		String resultData = "";

		if (yogohansuuModel == "" || yogohansuuModel == null || yogohansuuModel.length() < 1) {
			return yogohansuuModel;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Hash algorithm is null.");
		}
		alias = alias.trim();
		yogohansuuModel = yogohansuuModel.trim();
		// Here alias names a hash, not a policy; a name MessageDigest does not know makes
		// getInstance throw NoSuchAlgorithmException.
		alias = HashGenerator.getAlgorithm(alias);
		byPlain = yogohansuuModel.getBytes();

		try {
			MessageDigest digest = MessageDigest.getInstance(alias);
			byHash = digest.digest(byPlain);
			if (byHash != null) {
				resultData = Base64.encodeBase64StringUnChunked(byHash);
			}
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
		return resultData;
	}

	/**
	 * Encrypts the whole array with no marker, encoding or plain parts; null comes back as null.
	 */
	public static byte[] encryptBin(String alias, byte[] byTarget) throws Exception {
		byte[] cryptby = null;
		CipherContext cipherContext = null;

		if (byTarget == null) {
			return byTarget;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		alias = alias.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}

			cipherContext.assertNotExpired();
			cryptby = cipherContext.doCipher(Cipher.ENCRYPT_MODE, byTarget);

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}

		return cryptby;
	}

	/**
	 * Inverse of encryptBin on raw bytes.
	 */
	public static byte[] decryptBin(String alias, byte[] byTarget) throws Exception {
		byte[] cryptby = null;
		CipherContext cipherContext = null;

		if (byTarget == null) {
			return byTarget;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		alias = alias.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			cryptby = cipherContext.doCipher(Cipher.DECRYPT_MODE, byTarget);

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}
		return cryptby;

	}

	/**
	 * Same digest and Base64 output as hash, but on raw bytes with no trimming; null gives an
	 * empty string, not null.
	 */
	public static String hashBin(String alias, byte[] byTarget) throws Exception {
		byte[] byHash = null;
		String resultData = "";

		if (byTarget == null) {
			return "";
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Hash algorithm is null.");
		}
		alias = alias.trim();
		alias = HashGenerator.getAlgorithm(alias);

		try {
			MessageDigest digest = MessageDigest.getInstance(alias);
			byHash = digest.digest(byTarget);
			if (byHash != null) {
				resultData = Base64.encodeBase64StringUnChunked(byHash);
			}
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
		return resultData;
	}

	/**
	 * Returns the hex of the first keyBits characters, the text encrypt writes before the '[' for
	 * padding G, without encrypting anything; the context is fetched only to read keyBits.
	 */
	public static String dataGrp(String alias, String yogohansuuModel) throws Exception {
		CipherContext cipherContext = null;
		if (yogohansuuModel == "" || yogohansuuModel == null || yogohansuuModel.length() < 1) {
			return yogohansuuModel;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		alias = alias.trim();
		yogohansuuModel = yogohansuuModel.trim();

		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			// A value shorter than keyBits throws here, where encrypt would return it unchanged.
			if (yogohansuuModel.length() < cipherContext.keyBits) {
				throw new Exception("The input data is not enough.");
			}
			return HexCodec.toHexString(yogohansuuModel.substring(0, cipherContext.keyBits).getBytes());

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}

	}

	/**
	 * Builds a keystream by encrypting the context's IV with the policy cipher and XORs it byte by
	 * byte with the input. numberDec applies the same XOR, so it turns this output back into the
	 * input.
	 */
	public static byte[] numberEnc(String alias, byte[] byTarget) throws Exception {
		CipherContext cipherContext = null;
		byte[] byResult = null;
		byte[] byRandom = null;

		if (byTarget == null) {
			return null;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		// The output has the input's length; byTarget must be no longer than the encrypted IV, or
		// the loop indexes past byRandom.
		byResult = new byte[byTarget.length];
		alias = alias.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			cipherContext.assertNotExpired();
			byRandom = cipherContext.doCipher(Cipher.ENCRYPT_MODE, cipherContext.iv.getIV());
			for (int i = 0; i < byTarget.length; i++) {
				// Example: keystream byte 0x5A XOR input 0x31 gives 0x6B, and 0x6B XOR 0x5A gives
				// 0x31 back.
				byResult[i] = (byte) (byRandom[i] ^ byTarget[i]);
			}
			return byResult;

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}

	}

	/**
	 * Identical to numberEnc except that no expiry check is made.
	 */
	public static byte[] numberDec(String alias, byte[] byTarget) throws Exception {
		CipherContext cipherContext = null;
		byte[] byResult = null;
		byte[] byRandom = null;

		if (byTarget == null) {
			return null;
		}
		if (alias == "" || alias == null || alias.length() < 1) {
			throw new Exception("Policy alias is null.");
		}
		byResult = new byte[byTarget.length];
		alias = alias.trim();
		try {
			MagicDBAPI.installProvider();
			cipherContext = policyManager.getPolicy(alias);
			if (cipherContext == null) {
				throw new Exception("Key information is null (" + alias + ")");
			}
			// Uses ENCRYPT_MODE as well, since the keystream must match the one numberEnc made.
			byRandom = cipherContext.doCipher(Cipher.ENCRYPT_MODE, cipherContext.iv.getIV());
			for (int i = 0; i < byTarget.length; i++) {
				byResult[i] = (byte) (byRandom[i] ^ byTarget[i]);
			}
			return byResult;

		} catch (InvalidKeyException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} finally {
			if (cipherContext != null)
				policyManager.freePolicy(cipherContext);
		}

	}

	/**
	 * Calls releasePolicy with no name; the result is always 0, so failures show only as
	 * exceptions.
	 */
	public static int clearPolicies() throws Exception {
		policyManager.releasePolicy();
		return 0;
	}

	/**
	 * Releases by the given name and returns 0, as clearPolicies does.
	 */
	public static int clearPolicy(String libname) throws Exception {
		policyManager.releasePolicy(libname);
		return 0;
	}

	// length of the encoded ciphertext for a plain part of fixedlength characters
	private static int encodedLength(int blockSize, int fixedlength, String ciphermode) {
		int retval = 0;
		// bl is the block count rounded up: blockSize 16 and fixedlength 20 give bl 2, so 64 hex
		// characters, or 2 * 16 * 1.5 = 48 for BASE64.
		int bl = (int) Math.ceil((double) fixedlength / (double) blockSize);
		if ("BASE64".equals(ciphermode)) {
			retval = (int) ((double) bl * (double) blockSize * 1.5);
		} else {
			retval = bl * blockSize * 2;// hex
		}
		return retval;
	}

}
