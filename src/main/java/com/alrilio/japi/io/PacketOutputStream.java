/*
 * Builds fixed-layout packets in its own byte buffer. data is a DataOutputStream that writes back
 * into this ByteArrayOutputStream, so the int, long and byte helpers append big-endian values.
 * Fixed-width strings are cut or zero-padded to their exact width.
 */
package com.alrilio.japi.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketOutputStream extends ByteArrayOutputStream{
	/**
	 * Sixteen zero bytes, written repeatedly to make padding of any length.
	 */
	private final static byte[] PADDING = new byte[16];
	protected final DataOutputStream data;
	
	public PacketOutputStream(int size) {
		super(size);
		data = new DataOutputStream(this);
	}
	
	protected String getCharset() {
		return "euc-kr";
	}
	
	public void writeByte(int v) throws IOException {
		data.writeByte(v);
	}
	
	public void writeIntFromLong(long v) throws IOException {
		// Only the low 32 bits of v are written.
		writeInt((int) v);
	}
	
	public void writeInt(int v) throws IOException {
		data.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		data.writeLong(v);
	}
	
	public void writeFixedString(String s, int length) throws IOException {
		int sl = 0;
		if (s != null) {
			byte[] b = s.getBytes(getCharset());
			// Truncation counts encoded bytes: 20 bytes into a width of 16 writes 16 bytes and no
			// padding.
			sl = (b.length > length) ? length : b.length;
			data.write(b, 0, sl);
		}
		// A null string writes length zero bytes.
		writePadding(length - sl);
	}
	
	public void writePadding(int length) throws IOException {
		int l = 0;
		while(length > 0) {
			// Padding of 40 is written as 16, 16, then 8.
			l = (PADDING.length < length) ? PADDING.length : length;
			data.write(PADDING, 0, l);
			length -= l;
		}
	}

	@Override
	public synchronized byte[] toByteArray() {
		try {
			data.flush();
		} catch (IOException e) {
		}
		// Returns the backing array itself, so its length is the buffer's capacity; it equals the
		// bytes written only when they fill that capacity exactly.
		return buf;
	}
}
