package com.alrilio.japi.aria;

import java.io.ByteArrayOutputStream;

class PaddedOutputStream extends ByteArrayOutputStream {
	final PaddedCipherSpi engine;

	PaddedOutputStream(PaddedCipherSpi engine, int size) {
		super(size);
		this.engine = engine;
	}

	public byte[] toByteArray() {
		if (buf.length == count) {
			return buf;
		} else {
			byte[] bs = new byte[count];
			System.arraycopy(buf, 0, bs, 0, count);
			return bs;
		}
	}
}
