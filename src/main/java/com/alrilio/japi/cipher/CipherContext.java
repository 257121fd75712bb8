/*
 * Holds one key's settings (raw key bytes, IV, algorithm and block parameters, validity dates) and
 * runs encryption or decryption through a CipherEngine with them. Each doCipher method first
 * pushes the current key and IV into cipherEngine through a KeyMaterial view, so setKey, setIv and
 * the cipherEngine field must be set before any of them is called. getCipher instead builds an
 * ECB-based BlockCipherEngine for each requested block length and caches it. Validity dates are
 * pushed to the last millisecond of their day and compared with the system clock.
 */
package com.alrilio.japi.cipher;

import com.alrilio.japi.MagicDBAPI;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.aria.ProviderLoader;
import com.alrilio.japi.aria.block.BlockCipherEngine;
import com.alrilio.japi.exception.DateExpirationException;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.util.ByteArrayUtil;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

public class CipherContext {

	static {
		// Runs once, when the class is first initialised, so the provider is installed before any
		// context can build a cipher.
		MagicDBAPI.installProvider();
	}

	public String name = "";
	public String keyName = "";
	public String padding = "";
	public int keyBits = 0;
	public String cipherMode = "";
	public String algorithm = "";
	public int blockSize = 0;

	public CipherEngine cipherEngine = null;
	public IvParameterSpec iv = null;

	/**
	 * Reached only through setKey, which stores a private copy, and through keyOf, which
	 * KeyMaterial uses.
	 */
	private byte[] key = null;
	private Date expiredDate = null;
	private Date validDate = null;
	/**
	 * Maps a block length, held as a decimal string, to its built BlockCipherEngine; getCipher
	 * locks on it for every lookup and insert.
	 */
	private HashMap cache = new HashMap();

	/**
	 * Rejects a null or empty key and any key shorter than 16 bytes; longer keys are kept whole.
	 */
	public void setKey(byte[] key) throws MDBException {
		if (key == null || key.length < 1) {
			throw new MDBException(ErrorCode.ERR_INVALID_LENGTH,
					"Emtpy Key value");
		} else if (key.length < 16) {
			throw new MDBException(ErrorCode.ERR_INVALID_LENGTH,
					"Invalid Key Length - " + key.length);
		} else {
			// Copying means later changes to the caller's array do not alter the stored key.
			byte[] keyNew = new byte[key.length];
			System.arraycopy(key, 0, keyNew, 0, key.length);
			this.key = keyNew;
		}

	}

	/**
	 * Accepts IVs of 10 bytes or more: 10 to 16 bytes are used whole, and a longer IV is cut to
	 * its first 16 bytes (a 20-byte IV keeps bytes 0 to 15).
	 */
	public void setIv(byte[] iv) throws MDBException {
		if (iv == null || iv.length < 1) {
			throw new MDBException(ErrorCode.ERR_INVALID_LENGTH,
					"Emtpy IV value");
		} else if (iv.length < 10) {
			throw new MDBException(ErrorCode.ERR_INVALID_LENGTH,
					"Invalid IV Length - " + iv.length);
		} else {
			try {
				if (iv.length > 16) {
					this.iv = new IvParameterSpec(iv, 0, 16);
				} else {
					this.iv = new IvParameterSpec(iv);
				}
			} catch (NullPointerException e) {
				throw new MDBException(ErrorCode.ERR_NULL_POINTER,
						e.getMessage(), e.getStackTrace());
			}
		}
	}

	public Date getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(Date expiredDate) {
		// Moves the instant to the end of that day, for example midnight plus 86,399,999 ms gives
		// 23:59:59.999, so the key stays usable for the whole stated day; a null date throws
		// NullPointerException.
		this.expiredDate = new Date(expiredDate.getTime() + 86400000L
				- 1L);
	}

	public void setValidDate(Date validDate) {
		this.validDate = new Date(validDate.getTime() + 86400000L - 1L);
	}

	public void assertNotExpired() throws DateExpirationException {
		if (!isNotExpired()) {
			throw new DateExpirationException(
					"Validity period of the decoding using the key has expired - "
							+ this.expiredDate);
		}
	}

	/**
	 * Reports not expired when no expiry date is set; otherwise the current time may equal the
	 * expiry instant and still count as valid.
	 */
	public boolean isNotExpired() {
		if (MDBUtils.isExist(expiredDate)) {
			if (System.currentTimeMillis() <= expiredDate.getTime()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns false when no valid date is set, and true only once the clock is strictly past the
	 * stretched valid date.
	 */
	public boolean isValidDatePassed() {
		if (MDBUtils.isExist(validDate)) {
			return (System.currentTimeMillis() > validDate.getTime());
		} else {
			return false;
		}
	}

	/**
	 * A new view each call; it reads the key and IV from this context when asked, so it reflects
	 * later setKey or setIv calls.
	 */
	public KeyIvPair getKeyMaterial() {
		return new KeyMaterial(this);
	}

	public BlockCipherEngine getCipher(int blockLength) {
		// Each distinct block length gets its own cached engine, so a call for 16 and a call for
		// 32 build two engines.
		String cacheKey = String.valueOf(blockLength);
		synchronized (cache) {
			if (this.cache.containsKey(cacheKey)) {
				return (BlockCipherEngine) this.cache.get(cacheKey);
			} else {
				KeyIvPair keyIV = getKeyMaterial();

				// The engine key is the first blockSize bytes taken from getIv, which KeyMaterial
				// answers with this context's key; the tweak comes from getKey, which returns the
				// IV bytes.
				byte[] cipherKey = ByteArrayUtil.copyRange(keyIV.getIv(), 0,
						this.blockSize);

				byte[] tweak = keyIV.getKey();

				// Always requested as raw ECB with no padding, sized blockSize * 8 bits, for
				// example 16 bytes gives 128.
				CipherEngine cipher = ProviderLoader.getCipher(this.algorithm
						+ "/ECB/NoPadding", this.blockSize * 8);

				BlockCipherEngine engine = BlockCipherEngine.create(cipher, cipherKey,
						this.blockSize * 8, tweak, blockLength);
				this.cache.put(cacheKey, engine);
				return engine;
			}
		}
	}

	/**
	 * Any mode other than Cipher.ENCRYPT_MODE decrypts. The four checked crypto exceptions reach
	 * the caller unchanged; every other Throwable is wrapped in MDBException, which can pass
	 * undeclared, so it is unchecked.
	 */
	public byte[] doCipher(int mode, byte[] in)
																							throws InvalidKeyException,
																							InvalidAlgorithmParameterException,
																							IllegalBlockSizeException,
																							BadPaddingException {
		try {
			this.cipherEngine.setParams(this.getKeyMaterial());
			byte[] result = null;
			if (Cipher.ENCRYPT_MODE == mode) {
				result = this.cipherEngine.encrypt(in);
			} else {
				result = this.cipherEngine.decrypt(in);
			}
			return result;
		} catch (InvalidKeyException e) {
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		} catch (Throwable e) {
			throw new MDBException(StringUtil.null2void(e), e);
		}
	}

	/**
	 * Same flow as doCipher over the slice in[inOffset, inOffset + inLength), but every failure,
	 * checked exceptions included, arrives wrapped in MDBException.
	 */
	public byte[] doCipherRange(int mode, byte[] in, int inOffset, int inLength) {
		try {
			this.cipherEngine.setParams(this.getKeyMaterial());
			byte[] result = null;
			if (Cipher.ENCRYPT_MODE == mode) {
				result = this.cipherEngine.encrypt(in, inOffset, inLength);
			} else {
				result = this.cipherEngine.decrypt(in, inOffset, inLength);
			}
			return result;
		} catch (Throwable e) {
			throw new MDBException(StringUtil.null2void(e), e);
		}
	}

	/**
	 * Streams all of in through the engine into out; failures are wrapped in MDBException, and
	 * neither stream is closed here.
	 */
	public void doCipherStream(int mode, InputStream in, OutputStream out) {
		try {
			this.cipherEngine.setParams(this.getKeyMaterial());
			if (Cipher.ENCRYPT_MODE == mode) {
				this.cipherEngine.encryptStream(in, out);
			} else {
				this.cipherEngine.decryptStream(in, out);
			}
		} catch (Throwable e) {
			throw new MDBException(StringUtil.null2void(e), e);
		}
	}

	// Gives KeyMaterial access to the private key bytes
	static byte[] keyOf(CipherContext context) {
		return context.key;
	}
}
