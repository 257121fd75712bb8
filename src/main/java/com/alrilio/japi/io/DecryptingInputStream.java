/*
 * Presents the bytes of a wrapped input stream after passing them through a BlockTransform. fill
 * reads up to 512 raw bytes and transforms them into the decrypted array, and position and limit
 * mark the unread window of that array. read, readDecrypted, skip and available all consume or
 * report from that window. At end of input, doFinal's output becomes the last window, and eof
 * makes every later fill return -1. The cipher comes either from a named policy or straight from
 * the caller.
 */
package com.alrilio.japi.io;

import com.alrilio.japi.aria.BlockTransform;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.cipher.CipherContext;
import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.mgr.policyManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class DecryptingInputStream extends FilterInputStream {

	private final BlockTransform cipher;
	/**
	 * Raw bytes from the wrapped stream for one fill.
	 */
	private byte[] inBuffer = new byte[512];
	/**
	 * Staging area for read(byte[], int, int), which limits each copy to 512 bytes.
	 */
	private byte[] outBuffer = new byte[512];
	private boolean eof = false;
	
	private byte[] decrypted;
	/**
	 * position is the next unread index in decrypted and limit is the end of its valid bytes;
	 * position >= limit means a fill is needed.
	 */
	private int position = 0, limit = 0;
	
	/**
	 * Reads up to 512 bytes and transforms them. This gives 0 while the cipher holds a partial
	 * block. A read of 0 or less counts as the end: doFinal supplies the last bytes, and every
	 * later call returns -1.
	 */
	private int fill() throws IOException {
		if(eof)
			return -1;
		
		int read_len = in.read(inBuffer);
		if (read_len <= 0) {
			eof = true;
			try {
				decrypted = cipher.doFinal();
			} catch (IllegalBlockSizeException e) {
				throw new RuntimeException(e);
			} catch (BadPaddingException e) {
				throw new RuntimeException(e);
			}
			
			if(decrypted == null)
				return -1;
			
			position = 0;
			limit = decrypted.length;
			return limit;
		}
		
		try {
			decrypted = cipher.transform(inBuffer, 0, read_len);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		}
		
		position = 0;
		// A null transform result counts as an empty window, so callers loop and fill again.
		limit = (decrypted == null ? 0 : decrypted.length);
		return limit;
	}
	
	public DecryptingInputStream(int opmode, String policy, InputStream in) throws InvalidKeyException, InvalidAlgorithmParameterException {
		super(in);
		this.cipher = createCipher(opmode, policy);
	}

	/**
	 * The given transform is used as is; no init call is made here.
	 */
	public DecryptingInputStream(InputStream in, BlockTransform c) {
		super(in);
		this.cipher = c;
	}

	public int read() throws IOException {
		// fill gives 0 while the cipher holds back a partial block: read on until a byte or the end.
		while (position >= limit) {
			int len = fill();
			if(len < 0)
				return len;
		}
		// Masking to 0..255 keeps a 0xFF byte from being returned as -1.
		return decrypted[position++] & 0xff;
	}
	
	public int read(byte b[]) throws IOException {
	    return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int toRead) throws IOException {
		int read =0;
		
		// A null array, a negative offset or a non-positive count yields 0 rather than an
		// exception.
		if(b == null || off < 0 || toRead <= 0)
			return 0;
		
		// A request past the array end is clipped: length 10, off 4, toRead 20 gives toRead 6.
		if(b.length < off + toRead)
			toRead = b.length - off;
		
		int total = 0;
		while(toRead > 0) {
			read = readDecrypted(outBuffer, 0, toRead<outBuffer.length ? toRead : outBuffer.length);
			if(read > 0) {
				System.arraycopy(outBuffer, 0, b, off, read);
			} else if(read < 0) {
				// At the end, bytes already copied are reported first and -1 comes on the next
				// call; a 0 result just repeats the loop with the counters unchanged.
				return total > 0 ? total : read;
			}
			toRead -= read;
			off += read;
			total += read;
		}
		
		return total;
	}

	/**
	 * Fills at most once per call, returning 0 if that fill yields nothing yet and -1 at the end.
	 * A null b skips the copy but still advances position, discarding those bytes.
	 */
	public int readDecrypted(byte[] b, int off, int toRead) throws IOException {
		if(toRead <= 0)
			return 0;
		
		int len = -1, k;
		if(position >= limit) {
			len = fill();
			if(len <= 0)
				return len;
		}
		k = limit - position;
		// The smaller of request and window wins: with limit 100, position 30 and toRead 50, this
		// returns 50 and the next call gets 20.
		len = toRead < k ? toRead : k;
		
		if(b != null)
			System.arraycopy(decrypted, position, b, off, len);
		
		position += len;
		return len;
	}

	public long skip(long n) throws IOException {
        // Skips only within the current window and never fills: with 10 bytes buffered, skip(25)
        // returns 10.
        int amt = limit - position;
        if (n > amt) {
            n = amt;
        }
        if (n < 0) {
            return 0;
        }
        position += n;
        return n;
	}

	public int available() throws IOException {
		// Counts only bytes already transformed, not bytes waiting in the wrapped stream.
		return  limit - position;
	}

	/**
	 * Buffered plaintext is dropped, and doFinal is not called.
	 */
	public void close() throws IOException {
		in.close();
		position = 0;
		limit = 0;
	}

	public boolean markSupported() {
		return false;
	}
	
	/**
	 * Looks up the named policy and initializes its cipher engine with the
	 * given operation mode.
	 */
	private static BlockTransform createCipher(int opmode, String policyName) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (policyName == null)
			throw new NullPointerException("Policy name is null.");
		
		// The trimmed name is used for lookup, while the error message shows the name as given.
		CipherContext cc = policyManager.getPolicy(policyName.trim());
		if (cc == null)
			throw new MDBException(ErrorCode.ERR_PROTOCOL, "Key information is null (" + policyName + ")");
		// Expiry is checked before the engine is initialized.
		cc.assertNotExpired();
		
		CipherEngine ce = cc.cipherEngine;
		// The engine initialized here is the one held by the returned context, not a new instance.
		ce.init(opmode, cc.getKeyMaterial());
		
		return ce;
	}
}
