package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.RoundKeyProvider;
import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.InvalidRoundKeyException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.MDBUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * logic flow of LEA-128/192/256 encryption algorithm with CBC mode
 */
public class LeaEngine extends PaddedCipherSpi {
	static int[] roundConstants = { -1007687205, 1147300610,
			2044886154, 2027892972, 1902027934, -947529206, -531697110,
			-440137385 };

	private byte[] chain;
	
	public void init(final int mode, KeyIvPair params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		setParams(params);
		initState(mode);
	}
	
	public void initState(final int mode) throws InvalidKeyException, InvalidAlgorithmParameterException {
		flags = mode;
		chain = new byte[16];
		if (iv != null) System.arraycopy(iv, 0, chain, 0, 16);
		int[] roundKeys = expandKey(keyBytes);
		buffer.reset();
		cipherState = new RoundKeys(this, roundKeys);
	}

	/**
	 * Expands the key into round keys, six words per round
	 */
	public static int[] expandKey(byte[] K) throws InvalidKeyException {
		int N = (K.length * 8);

		int Nk = (N + 256) / 16;
		int i = 0;
		int round = 0;

		int[] roundKey = new int[Nk * 6];
		int[] KL = bytesToWords(K);

		if (N == 128) {
			i = 0;
			for (round = 0; round < Nk; round++) {
				KL[0] = rotateLeft(KL[0] + rotateLeft(roundConstants[round & 3], round), 1);
				KL[1] = rotateLeft(KL[1] + rotateLeft(roundConstants[round & 3], round + 1), 3);
				KL[2] = rotateLeft(KL[2] + rotateLeft(roundConstants[round & 3], round + 2), 6);
				KL[3] = rotateLeft(KL[3] + rotateLeft(roundConstants[round & 3], round + 3), 11);

				roundKey[i++] = KL[0];
				roundKey[i++] = KL[1];
				roundKey[i++] = KL[2];
				roundKey[i++] = KL[1];
				roundKey[i++] = KL[3];
				roundKey[i++] = KL[1];
			}
		} else if (N == 192) {
			i = 0;
			for (round = 0; round < Nk; round++) {
				KL[0] = rotateLeft(KL[0] + rotateLeft(roundConstants[round % 6], round & 0x1f), 1);
				KL[1] = rotateLeft(KL[1] + rotateLeft(roundConstants[round % 6], (round + 1) & 0x1f), 3);
				KL[2] = rotateLeft(KL[2] + rotateLeft(roundConstants[round % 6], (round + 2) & 0x1f), 6);
				KL[3] = rotateLeft(KL[3] + rotateLeft(roundConstants[round % 6], (round + 3) & 0x1f), 11);
				KL[4] = rotateLeft(KL[4] + rotateLeft(roundConstants[round % 6], (round + 4) & 0x1f), 13);
				KL[5] = rotateLeft(KL[5] + rotateLeft(roundConstants[round % 6], (round + 5) & 0x1f), 17);

				roundKey[i++] = KL[0];
				roundKey[i++] = KL[1];
				roundKey[i++] = KL[2];
				roundKey[i++] = KL[3];
				roundKey[i++] = KL[4];
				roundKey[i++] = KL[5];
			}
		} else if (N == 256) {
			i = 0;
			for (round = 0; round < Nk; round++) {
				KL[(6 * round) & 0x07] = rotateLeft(KL[(6 * round) & 0x07] + rotateLeft(roundConstants[round & 7], round & 0x1f), 1);
				KL[(6 * round + 1) & 0x07] = rotateLeft(KL[(6 * round + 1) & 0x07] + rotateLeft(roundConstants[round & 7], (round + 1) & 0x1f), 3);
				KL[(6 * round + 2) & 0x07] = rotateLeft(KL[(6 * round + 2) & 0x07] + rotateLeft(roundConstants[round & 7], (round + 2) & 0x1f), 6);
				KL[(6 * round + 3) & 0x07] = rotateLeft(KL[(6 * round + 3) & 0x07] + rotateLeft(roundConstants[round & 7], (round + 3) & 0x1f), 11);
				KL[(6 * round + 4) & 0x07] = rotateLeft(KL[(6 * round + 4) & 0x07] + rotateLeft(roundConstants[round & 7], (round + 4) & 0x1f), 13);
				KL[(6 * round + 5) & 0x07] = rotateLeft(KL[(6 * round + 5) & 0x07] + rotateLeft(roundConstants[round & 7], (round + 5) & 0x1f), 17);

				roundKey[i++] = KL[(6 * round) & 0x07];
				roundKey[i++] = KL[(6 * round + 1) & 0x07];
				roundKey[i++] = KL[(6 * round + 2) & 0x07];
				roundKey[i++] = KL[(6 * round + 3) & 0x07];
				roundKey[i++] = KL[(6 * round + 4) & 0x07];
				roundKey[i++] = KL[(6 * round + 5) & 0x07];
			}
		} else {
			throw new InvalidKeyException(new StringBuffer("Invalid key size - ").append(N).toString());
		}

		return roundKey;
	}

	/**
	 * one round of Aria-128/192/256 encrypt function
	 */
	private static int[] encryptRound(int[] D, int[] roundKey, int idx) {
		D[0] = rotateLeft((D[3] ^ roundKey[idx + 4]) + (D[0] ^ roundKey[idx + 5]), 29);
		D[3] = rotateLeft((D[2] ^ roundKey[idx + 2]) + (D[3] ^ roundKey[idx + 3]), 27);
		D[2] = rotateLeft((D[1] ^ roundKey[idx]) + (D[2] ^ roundKey[idx + 1]), 9);

		int[] ADR = new int[4]; // as ADR[0..3]

		ADR[0] = D[1];
		ADR[1] = D[2];
		ADR[2] = D[3];
		ADR[3] = D[0];
		return ADR; // as D[0..3]
	}

	/**
	 * Aria-128/192/256 encrypt with each CBC chaining
	 */
	private byte[] cbcEncrypt(int[] roundKey, byte[] plain)
			throws AlgorithmException {
		int len = plain.length;
		byte[] encrypted = new byte[len];
		// The chain carries over from block to block and call to call; initState starts it at the IV.
		byte[] prevTxt = chain;

		if (len % 16 != 0) return plain;
		
		for (int i = 0; i < len; i += 16) {
			byte[] tmpBuff = new byte[16];
			byte[] chunk = new byte[16];

			for (int j = 0; j < 16; j++) {
				tmpBuff[j] = (byte) (plain[i + j] ^ prevTxt[j]);
			}

			chunk = encryptBlock(roundKey, tmpBuff, chunk);

			for (int k = 0; k < 16; k++) {
				prevTxt[k] = chunk[k];
			}

			for (int l = 0; l < 16; l++) {
				encrypted[i + l] = chunk[l];
			}
		}

		return encrypted;
	}

	/**
	 * Aria-128/192/256 encryption the block
	 */
	public static byte[] encryptBlock(int[] roundKey, byte[] input, byte[] output)
			throws AlgorithmException {
		int r = roundKey.length / 6;
		int[] D = bytesToWords(input);
		int[] roundKeyT = new int[4];

		roundKeyT[0] = D[3]; roundKeyT[1] = D[0];
		roundKeyT[2] = D[1]; roundKeyT[3] = D[2];
		D = roundKeyT;

		D = encryptRound(D, roundKey, (0 * 6));
		for (int i = 0; i < (r - 1); i++) {
			D = encryptRound(D, roundKey, (((i + 1) * 6)));
		}

		System.arraycopy(wordToBytes(D[1]), 0, output, (4 * 0), 4);
		System.arraycopy(wordToBytes(D[2]), 0, output, (4 * 1), 4);
		System.arraycopy(wordToBytes(D[3]), 0, output, (4 * 2), 4);
		System.arraycopy(wordToBytes(D[0]), 0, output, (4 * 3), 4);
		return output;
	}

	private static int[] decryptRound(int[] C, int[] roundKey, int idx) {
		C[0] = rotateLeft(C[0], 23) - (C[3] ^ roundKey[idx]) ^ roundKey[idx + 1];
		C[1] = rotateLeft(C[1], 5) - (C[0] ^ roundKey[idx + 2]) ^ roundKey[idx + 3];
		C[2] = rotateLeft(C[2], 3) - (C[1] ^ roundKey[idx + 4]) ^ roundKey[idx + 5];

		int[] ADR = new int[4]; // as ADR[0..3]

		ADR[0] = C[3];
		ADR[1] = C[0];
		ADR[2] = C[1];
		ADR[3] = C[2];
		return ADR; // as D[0..3]
	}

	/**
	 * Aria-128/192/256 decrypt with each CBC chaining
	 */
	
	public byte[] cbcDecrypt(int[] roundKey, byte[] encrypt)
			throws AlgorithmException {
		int len = encrypt.length;
		byte[] plain = new byte[len];
		// The chain carries over from block to block and call to call; initState starts it at the IV.
		byte[] prevTxt = chain;

		if (len % 16 != 0) return encrypt;
		
		for (int i = 0; i < len; i += 16) {
			byte[] cData = new byte[16];
			byte[] tmpBuff = new byte[16];

			for (int j = 0; j < 16; j++) {
				cData[j] = encrypt[i + j];
			}

			tmpBuff = decryptBlock(roundKey, cData);

			for (int k = 0; k < 16; k++) {
				tmpBuff[k] ^= prevTxt[k];
			}

			for (int l = 0; l < 16; l++) {
				prevTxt[l] = cData[l];
			}

			for (int m = 0; m < 16; m++) {
				plain[i + m] = tmpBuff[m];
			}
		}

		return plain;
	}

	/**
	 * Aria-128/192/256 decryption the block
	 */
	
	public byte[] decryptBlock(int[] roundKey, byte[] encrypt)
			throws AlgorithmException {
		int[] C = null;
		int r = roundKey.length / 6;

		C = decryptRound(bytesToWords(encrypt), roundKey,
				((r - 1) * 6));

		for (int i = r - 1; i > 0; i--) {
			C = decryptRound(C, roundKey, ((i - 1) * 6));
		}

		try {
			return wordsToBytes(C, 4);
		} catch (IOException ex) {
			throw new RuntimeException(ex); // Impossible
		}
	}

	/// Rotate to left by n bits
	private static int rotateLeft(int x, int n) {
		return ((x << n) | (x >>> (32 - n)));
	}
    
	/// Convert a byte array to an integer array by 4 bytes, Little endian
	private static int[] bytesToWords(byte[] data) {
		if (data.length % 4 != 0) {
			return null; // failure
		}

		int[] numbers = new int[data.length / 4];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = ((data[(i * 4) + 3] & 0xff) << 24);
			numbers[i] = numbers[i] | ((data[(i * 4) + 2] & 0xff) << 16);
			numbers[i] = numbers[i] | ((data[(i * 4) + 1] & 0xff) << 8);
			numbers[i] = numbers[i] | (data[(i * 4)] & 0xff);
		}
		return numbers;
	}

	/// Convert the first numByte integers to a byte array by 4 bytes each, Little endian
	private static byte[] wordsToBytes(int[] word, int numByte) throws IOException {
		if (word == null) throw new NullPointerException();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < numByte; i++) {
				baos.write(wordToBytes(word[i]));
			}
			return baos.toByteArray();
		} finally {
			baos.close();
		}
	}

	/// Convert an integer to a byte array by 4 bytes, Little endian
	private static byte[] wordToBytes(int n) {
		byte[] b = new byte[4];

		b[0] = (byte) n;
		b[1] = (byte) (n >> 8);
		b[2] = (byte) (n >> 16);
		b[3] = (byte) (n >> 24);
		return b;
	}

	public void setKey(Object key) {
		if (!MDBUtils.isExist(key)) {
			throw new NullPointerException();
		} else if (key instanceof byte[]) {
            setIv((byte[]) key);        
        } else {
        	throw new NotSupportedException(new StringBuffer("It does not support the argument type - ").append(key.toString()).toString());
        }
	}
	
	void setIv(byte[] key) throws AlgorithmException {
		this.keyBytes = key;
	}

	public byte[] transform(byte[] input, int offset, int length) throws IllegalStateException {
		final int[] roundKeys;
		if (cipherState instanceof RoundKeyProvider) {
			roundKeys = ((RoundKeyProvider)cipherState).getRoundKeys();
		} else {
			throw new InvalidRoundKeyException();
		}
		ExactOutputStream baos = new ExactOutputStream(this, length);
		try {
			while (length > 0) {
				if (buffer.isFull()) {
					baos.write(processBlock(roundKeys, buffer.takeBytes(), false));
				}
				int count = buffer.fill(input, offset, length);
				length -= count;
				offset += count;
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex); // Impossible
		}
		return baos.toByteArray();
	}
	
	public byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
		final int[] roundKeys;
		if (cipherState instanceof RoundKeyProvider) {
			roundKeys = ((RoundKeyProvider)cipherState).getRoundKeys();
		} else {
			throw new InvalidRoundKeyException();
		}
		int totalSize = buffer.size();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(totalSize);
		try {
			if (totalSize > 0 || (flags == Cipher.ENCRYPT_MODE && padding != 4)) baos.write(processBlock(roundKeys, buffer.takeBytes(), true));
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new RuntimeException(ex); // Impossible
		}
	}

	/**
     * Feed stream data to encrypt or decrypt. The write method reads data from the input stream, encrypt or decrypt it, and then writes it to the output stream.
     * <p>
     * If an I/O error occurs while accessing the input stream or writing to the output stream, an exception is thrown.
     * <p>
     * </p><p><span style="color: red;">Note:</span>
     * <br/>The mode of the &quot;{@link #init(int, KeyIvPair) init}&quot; method must be set to &quot;ENCRYPT_MODE&quot; or &quot;DECRYPT_MODE&quot;.
     * <br/>The transform (padding, block mode) of {@link #streamCrypt(int, InputStream, OutputStream) streamCrypt(mode, in, out)} function 
     * is &quot;{@link PaddedCipherSpi#CBC_TYPE CBC}&quot; and &quot;{@link PaddedCipherSpi#PKCS5Padding PKCS5}&quot;, respectively.
     * 
     * @param mode Specify &quot;{@link Cipher#ENCRYPT_MODE ENCRYPT_MODE}&quot; or &quot;{@link Cipher#DECRYPT_MODE DECRYPT_MODE}&quot;.
     * @param in Specify an input stream containing plaintext or encrypted text.
     * @param out Specify the output stream where to store the result.
     * @throws NoSuchAlgorithmException Algorithm class load failed.
     * @throws NoSuchProviderException Fail to installing the security provider class.
     * @throws NoSuchPaddingException Padding class load failed.
     * @throws InvalidKeyException Failure to generate a cipher key - A key of null was applied.
     * @throws InvalidAlgorithmParameterException Invalid algorithm parameters.
     * @throws IOException Refers to an error in data input or output.
     */
	protected void streamCrypt(int mode, InputStream in, OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
		initState(mode);
		final int[] roundKeys;
		if (cipherState instanceof RoundKeyProvider) {
			roundKeys = ((RoundKeyProvider)cipherState).getRoundKeys();
		} else {
			throw new InvalidRoundKeyException();
		}
		final BufferedInputStream fin = new BufferedInputStream(in, 4096);
		final BufferedOutputStream fout = new BufferedOutputStream(out, 4096);
		try {
			byte[] data = new byte[4096];
			for (int numBytes; (numBytes = fin.read(data)) > 0;) {
				int length = numBytes;
				int offset = 0;
				while (length > 0) {
					if (buffer.isFull()) {
						fout.write(processBlock(roundKeys, buffer.takeBytes(), false));
					}
					int count = buffer.fill(data, offset, length);
					length -= count;
					offset += count;
				}
			}
			if (buffer.size() > 0 || (flags == Cipher.ENCRYPT_MODE && padding != 4)) {
				fout.write(processBlock(roundKeys, buffer.takeBytes(), true));
			}
		} finally {
			if (fout != null) fout.flush();
		}
	}

	protected byte[] crypt(final int mode, byte[] binary) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		return crypt(mode, binary, 0, binary != null ? binary.length : 0);
	}
	
	protected byte[] crypt(final int mode, byte[] binary, int offset, int length) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
		initState(mode);
		int totalSize = binary != null ? flags == Cipher.ENCRYPT_MODE ? length + (blockSize - (length % blockSize)) : length : 0;
		ExactOutputStream baos = new ExactOutputStream(this, totalSize);
		baos.write(transform(binary, offset, length));
        baos.write(doFinal());
		return baos.toByteArray();
	}
	
	private final byte[] processBlock(final int[] roundKeys, byte[] fragment, boolean finalBlock) throws AlgorithmException {
		byte[] result = null;
		if (flags == Cipher.ENCRYPT_MODE) {
			switch (mode) {
			case 1:
				result = cbcEncrypt(roundKeys, finalBlock ? pad(fragment) : fragment);
				break;
			default:
				throw new NotSupportedException("Unsupported Block cipher mode of operation.");
			}
		} else {
			if (fragment.length % 16 != 0) {
				throw new AlgorithmException("Invalid encrypted data.");
			}
			switch (mode) {
			case 1:
				result = finalBlock ? unpad(cbcDecrypt(roundKeys, fragment)) : cbcDecrypt(roundKeys, fragment);
				break;
			default:
				throw new NotSupportedException("Unsupported Block cipher mode of operation.");
			}
		}
		return result;
	}
}
