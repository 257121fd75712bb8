/*
 * Reads lengths in a variable-size form and uses them as the prefix for readBytes, in place of the
 * 4-byte int prefix.
 */
package com.alrilio.japi.io;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class VarIntInputStream extends MDBDataInputStream {

	public VarIntInputStream(InputStream in) {
		super(in);
	}
	
	public int readRawByte() throws IOException {
		return this.read();
	}
	
	/** 최상위 비트가 켜져 있으면 하위 7비트가 뒤따르는 길이 바이트 수(최대 4)를 뜻한다. */
	public int readVarLength() throws IOException{
		int b1 = this.read();
		if((b1 & 0x80) > 0){
			b1 = b1&0x7f;
			if(b1 > 4)
				throw new IOException("It exceeds maximum(4) range of expression. - " + b1);
			// The following bytes form an unsigned big-endian number: 0x82 0x01 0x2C gives 300,
			// while a single 0x05 gives 5. End of stream reads as -1, which leaves 127 after the
			// mask and throws.
			return new BigInteger(1, read(b1)).intValue();
		}
		return b1&0x7f;
	}
	
	public byte[] readBytes() throws IOException {
		return read(readVarLength());
	}
}
