package com.alrilio.japi.io;

import com.alrilio.japi.aria.BlockTransform;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts as bytes are written. The cipher may hold back a partial block, and only close emits
 * the final block through doFinal.
 */
public class EncryptingOutputStream extends FilterOutputStream {
	private final BlockTransform cipher;
	private final OutputStream out;

	private final byte[] singleByte = new byte[1];
	
	private byte[] pending;

	private boolean closed = false;

	/**
	 * Creates an encrypting output stream which writes the ciphertext to
	 * <code>out</code>.
	 * 
	 * @param out
	 *            the underlying output stream.
	 * @param cipher
	 *            the cipher used for encryption.
	 */
	public EncryptingOutputStream(OutputStream out, BlockTransform cipher) {
		super(out);
		this.out = out;
		this.cipher = cipher;
	}

	public void write(final int b) throws IOException {
		singleByte[0] = (byte) b;
		// A null result means the cipher kept the byte for a later block.
		pending = cipher.transform(singleByte, 0, 1);
		if (pending != null) {
			out.write(pending);
			pending = null;
		}
	}

	/**
	 * Calls write(b, 0, b.length) - encrypts <code>b.length</code> bytes and
	 * writes the result to the wrapped stream.
	 * 
	 * @param b
	 *            the bytes to encrypt.
	 * @throws IOException
	 *             if the wrapped stream fails.
	 */
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(final byte[] b, final int off, final int len) throws IOException {
		pending = cipher.transform(b, off, len);
		if (pending != null) {
			out.write(pending);
			pending = null;
		}
	}

	/**
	 * Flushes the wrapped stream.
	 */
	public void flush() throws IOException {
		if (pending != null) {
			out.write(pending);
			pending = null;
		}
		out.flush();
	}

	/**
	 * doFinal's output is left in pending so that flush writes it before out is closed. A second
	 * close does nothing.
	 */
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			pending = cipher.doFinal();
		} catch (IllegalBlockSizeException e) {
			pending = null;
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			pending = null;
			throw new RuntimeException(e);
		}
		flush();
		out.close();
	}
}
