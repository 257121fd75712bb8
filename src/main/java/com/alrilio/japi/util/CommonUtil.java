/*
 * Static helpers for hex and Base64 checks, encoded-length arithmetic, locating '[' bytes and
 * record ends in byte buffers, and string parsing. skipCharacters and skipCharactersBackward turn
 * a character count into a byte offset or length for EUC-KR or UTF-8 data by testing the high
 * nibble of lead bytes. The remaining methods make random hex strings, map cipher policy names to
 * base algorithms, trim spaces, split by regex with empty pieces left null, and report the name of
 * the location this class was loaded from. Only getJarFileName keeps state, a lazily set class
 * reference.
 */
package com.alrilio.japi.util;

import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.cipher.ErrorCode;

import java.io.File;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
	/**
	 * Returns size random hex characters drawn from SecureRandom; a size below 1 raises
	 * MDBException, while odd sizes are accepted.
	 */
	public static String randomString(int size) throws MDBException {
		String rString = "";

		if (size < 1) {
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "The size of random should be even integer number.");
		}
		
		// size/2+1 bytes give size+1 or size+2 characters at two hex characters per byte, e.g.
		// size 5 takes 3 bytes, 6 characters, then cut to 5.
		byte[] rBytes = new byte[size/2+1];
		
		(new SecureRandom()).nextBytes(rBytes);
		
		rString = HexCodec.toHexString(rBytes);
		
		rString = rString.substring(0, size);

		return rString;
	}

	/**
	 * Accepts only a non-null array of even length, at least 2, whose every byte is an ASCII hex
	 * digit in either case; "ABCD" passes, "ABC" fails on length.
	 */
	public static boolean isHexBytes(byte[] data) {
		char c = 0x00;

		if (data == null || data.length < 2 ) {
			return false;
		}

		if ((data.length % 2) != 0) {
			return false;
		}

		for (int i = 0; i < data.length; i++) {
			c = (char)data[i];

			if ((c < 'A' || c > 'F')
					&& (c < 'a' || c > 'f')
					&& (c < '0' || c > '9')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks only the length rules here (at least 4 and a multiple of 4) and leaves the character
	 * check of length bytes from start to Base64.isArrayByteBase64; start is not range-checked
	 * here.
	 */
	public static boolean isBase64Range(byte[] data, int start, int length) {
		if (data == null || length < 4 ) {
			return false;
		}

		if ((length % 4) != 0) {
			return false;
		}

		return Base64.isArrayByteBase64(data, start, length);
	}

	/**
	 * Character-only check: any mix of the Base64 alphabet and '=' in any position passes, as long
	 * as the length is a non-zero multiple of 4.
	 */
	public static boolean isBase64Bytes(byte[] data) {
		char c = 0x00;

		if (data == null || data.length < 4 ) {
			return false;
		}

		if ((data.length % 4) != 0) {
			return false;
		}

		for (int i = 0; i < data.length; i++) {
			c = (char)data[i];

			if ((c < 'A' || c > 'Z')
					&& (c < 'a' || c > 'z')
					&& (c < '0' || c > '9')
					&& c != '+' && c != '/' && c != '=') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Predicts the text length after padding inSize bytes up to whole blocks and encoding them,
	 * with the block size capped at 16; e.g. blockSize 16, inSize 20 gives 2 blocks of 32 bytes,
	 * so 64 hex or 44 Base64 characters.
	 */
	public static int computeEncodedLength(int blockSize, int inSize, String mode) {
		int computedSize = 0;
		int nBlockSize = -1;

		if (blockSize > 16) {
			nBlockSize = 16;
		} else {
			nBlockSize = blockSize;
		}

		int nBlockCount = (int)Math.ceil((double)inSize / (double)nBlockSize);

		if ("BASE64".equals(mode)) {
			int nExtLength = 2;
			// Adding 2 before dividing by 3 rounds the byte count up to whole 3-byte groups, each
			// of which becomes 4 Base64 characters: (32+2)/3*4 = 44.
			int nEndIndex = ((nBlockCount * nBlockSize) + nExtLength);   
			computedSize = (nEndIndex / 3) * 4;
		} else {
			computedSize = (nBlockCount * nBlockSize) * 2;
		}

		return computedSize;
	}

	/**
	 * Returns the end of the next candidate span after offset in data that must start with '['
	 * (otherwise -1); inData must hold at least one byte. Offsets at or below 0 start just past
	 * the bracket, so offset 0 gives 4 for BASE64 and 2 otherwise, and results past the array are
	 * clamped to its length.
	 */
	public static int findRecordEnd(byte[] inData, int offset, int blockSize, int maxBlockSize, String encEncoding) {
		if (inData[0] != '[') {
			return -1;
		}

		int index = -1;
		int nLen = -1;

		if (offset <= 0) {
			offset = 1;
		}

		nLen = offset;

		// Each next candidate starts one past the last, so the candidate ends step by a whole
		// Base64 quantum (4 characters) or a whole hex byte (2 characters).
		if ("BASE64".equals(encEncoding)) {
			index = 3;
		} else {
			index = 1;
		}

		index = nLen + index;
		if (index > inData.length) {
			return inData.length;
		}

		return index;
	}

	/**
	 * Scans from the end and returns the index of the last '[' byte, or -1 if there is none; only
	 * inData is read.
	 */
	public static int lastBracketIndex(byte[] inData, int offset, int blockSize, String encEncoding) {
		for (int i=inData.length-1; i>=0; i--) {
			if (inData[i] == '[') {
				return i;
			}
		}

		return (-1);
	}

	/**
	 * Spaces are ignored anywhere, so " 12 3" is true, but an empty, null or all-space string is
	 * false, and any other non-digit, a sign included, makes it false.
	 */
	public static boolean isDigits(String in) {
	    boolean isDig = true;
		if (in == "" || in == null || in.length() < 1) {
			return false;
		}
		
		int len = in.length();
		for (int i=0; i<len; i++) {
			if (in.charAt(i) ==' ') {
				continue;
			}
			
			if (in.charAt(i) < '0' || in.charAt(i) > '9') {
				isDig = false;
				break;
			}
		}
		
	    return isDig && in.trim().length() > 0;
	}

	/**
	 * Walks nSkipSize characters forward and returns the byte offset reached: a character takes
	 * nCnt bytes when its first byte's high nibble lies between those of baseIndex and
	 * compareSize, else one byte. Returns -1 for null or empty data, a negative count, an encoding
	 * other than euc-kr or utf-8, or once the offset reaches the end of data; a count of 0 gives
	 * 0.
	 */
	public static int skipCharacters(byte[] data, String encoding, int nSkipSize) {
		short in = 0;
		
		int length = -1;
		int skip = 0;

		if (data == null || data.length < 1) {
			return -1;
		}
		
		if (nSkipSize < 0) {
			return length;
		}

		int baseIndex   = 172;
		int compareSize = 215;
		int nCnt = 2;
		if ("euc-kr".equalsIgnoreCase(encoding)) {
			baseIndex   = 172;
			compareSize = 215;
			nCnt        = 2;
		} else if ("utf-8".equalsIgnoreCase(encoding)) {
			baseIndex   = 224;
			compareSize = 224;
			nCnt        = 3;
		} else {
			return length;
		}

		for (int i=0; i<nSkipSize; i++) {
			in = data[skip];
			in = (short)((in >> 4) & 0x0f);
		
			// The shift and 0x0f mask keep the high nibble in 0 to 15 even for bytes above 0x7F,
			// which Java holds as negatives.
			if (in >= ((short)((baseIndex >> 4) & 0x0f)) && in <=((short)((compareSize >> 4) & 0x0f))) {
				skip += nCnt;
			} else {
				skip += 1;
			}
	
			if (skip >= data.length) {
				return (-1);
			}
		}

		return skip;
	}

	/**
	 * Returns the first '[' within the first blockCount*6+1 bytes, or the whole array if shorter;
	 * -1 if none, or for null or empty data. blockCount 2 searches indexes 0 to 12.
	 */
	public static int findBracket(byte[] inData, int blockCount) {
		int num = -1;
		// the hex of blockCount characters of up to 3 bytes each, then the '['
		int maxNum = blockCount * 6 + 1;
		int tempNum = 0;

		if (inData == null || inData.length < 1) {
			return -1;
		}

		if (inData.length < maxNum) {
			tempNum = inData.length;
		} else {
			tempNum = maxNum;
		}

		for (int i=0; i<tempNum; i++) {
			if (inData[i] == '[') {
				num = i;
				break;
			}
		}

		return num;
	}

	/**
	 * Steps nSkipSize characters back from the end and returns the byte length left before them;
	 * -1 once that length would reach 0, or for null, empty data or an unknown encoding. For utf-8
	 * a step drops 3 bytes when the byte 3 from the current end has a high nibble at least
	 * baseIndex's; for euc-kr it drops 2 when both trailing bytes pass their nibble tests;
	 * otherwise 1.
	 */
	public static int skipCharactersBackward(byte[] data, String encoding, int nSkipSize) {
		int length = -1;

		if (data == null || data.length < 1) {
			return -1;
		}
		
		int baseIndex   = 172;
		int nCnt = 2;
		if ("euc-kr".equalsIgnoreCase(encoding)) {
			
			baseIndex   = 172;
			nCnt        = 2;
		} else if ("utf-8".equalsIgnoreCase(encoding)) {
			baseIndex   = 224;
			nCnt        = 3;
		} else {
			return length;
		}

		int comparisonLen = data.length;
		for (int i=0; i<nSkipSize; i++) {
			if ((nCnt == 3) && comparisonLen >= nCnt && ((short)((data[comparisonLen-nCnt] >> 4) & 0x0f) >= ((short)((baseIndex >> 4) & 0x0f)))) {
				comparisonLen = comparisonLen - nCnt;
			} else if ((nCnt == 2) && comparisonLen >= nCnt && (((short)((data[comparisonLen-2] >> 4) & 0x0f) >= ((short)((baseIndex >> 4) & 0x0f)))
					                    && ((short)((data[comparisonLen-1] >> 4) & 0x0f) >= ((short)((0x08) & 0x0f)))) ) {
				comparisonLen = comparisonLen - nCnt;
			} else {
				comparisonLen = comparisonLen -1;
			}
	
			if (comparisonLen <= 0) {
				return (-1);
			}
		}

		length = comparisonLen;


		return length;
	}

	/**
	 * Maps a policy name to its base cipher by case-sensitive prefix, so any name starting with
	 * ARIA gives ARIA; null raises ERR_NULL_POINTER and an unmatched prefix ERR_KEY.
	 */
	public static String parseAlgorithmName(String policyAlgoName) throws MDBException {
		String algoName = "";

		if (policyAlgoName == "" || policyAlgoName == null) {
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "policyAlgoName is null");
		}

		if (policyAlgoName.startsWith("ARIA")) {
			algoName = "ARIA";
		} else if (policyAlgoName.startsWith("SEED")) {
			algoName = "SEED";
		} else if (policyAlgoName.startsWith("AES")) {
			algoName = "AES";
		} else if (policyAlgoName.startsWith("LEA")) {
			algoName = "LEA";
		} else if (policyAlgoName.startsWith("MSC")) {
			algoName = "MSC";
		} else {
			throw new MDBException(ErrorCode.ERR_KEY, "Unsupported symmetric algorithm.");
		}

		return algoName;
	}

	/**
	 * Strips only ' ' from the end, not tabs or other whitespace; null and empty input come back
	 * unchanged and an all-space string becomes empty.
	 */
	public static String trimTrailingSpaces(String in) {
	    int len;
	    char[] val;

	    if (in == "" || in == null || in.length() < 1) {
	    	return in;
	    }

	    val = in.toCharArray();
	    
	    len = in.length();
	    while ((0 < len) && (val[len - 1] == ' ')) {
	    	len--;
	    }

	    return in.substring(0, len);
	}

	/**
	 * Mirror of trimTrailingSpaces for the start of the string, with the same null, empty and
	 * all-space behaviour.
	 */
	public static String trimLeadingSpaces(String in) {
	    int len;
	    int st = 0;
	    char[] val;

	    if (in == "" || in == null || in.length() < 1) {
	    	return in;
	    }

	    val = in.toCharArray();
	    
	    len = in.length();
	    while ((st < len) && (val[st] == ' ')) {
	    	st++;
	    }
	    return in.substring(st, len);
	}

	/**
	 * Splits inData around each regex match into matches+1 slots, leaving empty pieces null rather
	 * than empty strings; "a,,b" split by "," gives "a", null, "b", and a trailing separator
	 * leaves the last slot null. Empty or null input raises MDBException.
	 */
	public static String[] splitByRegex(String inData, String regex) throws MDBException {
	    String[] outData = null;

		if (inData == "" || inData == null || inData.length() < 1) {
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "inData is null.");
	    }

	    int len = inData.length();
	    int count = 1;

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(inData);
		while (m.find()) {
			count++;
		}
		
		outData = new String[count];

		int index = 0;
		int pos = 0;
		// The first pass only counted matches to size the array; a fresh matcher restarts the
		// search for the filling pass.
		m = p.matcher(inData);
		for (int i=0; i<count; i++) {
			if (m.find()) {
				if (pos < m.start()) {
					outData[index] = inData.substring(pos, m.start());
				}
				pos = m.end();
			} 
			index++;
		}

		// Text after the last match goes into the last slot, which the loop leaves unset.
		if (pos < len) {
			outData[index-1] = inData.substring(pos, len);
		}

		return outData;
	}
	
	/**
	 * Class reference cached by getJarFileName on its first call.
	 */
	static Class jarClass = null;
	/**
	 * Returns the last path segment of the code source location of this class, the jar file name
	 * when loaded from a jar; any failure, such as a null code source, returns the fixed default
	 * name.
	 */
	public static String getJarFileName() {
		String fileName = "solledex_japi.jar";
		
		try {
			String jarPath = null;
			
			if (jarClass == null) {
	    		try {
					jarClass = Class.forName("com.alrilio.japi.util.CommonUtil");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
	    	}
			
			jarPath = new File(jarClass.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
			fileName = jarPath;
		} catch (Throwable e) {
		}
		
		return fileName;
	}
	
}
