/*
 * Adds length-prefixed byte reads to DataInputStream. readBytes reads a 4-byte big-endian int and
 * then that many bytes. read(int) gathers the bytes in 32-byte chunks, and read(OutputStream)
 * copies the rest of the stream to another stream.
 */
package com.alrilio.japi.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MDBDataInputStream extends DataInputStream {
	public static final int INIT_TEMPORARY_BUFFER_SIZE = 32;
	
	public MDBDataInputStream(InputStream in) {
		super(in);
	}

	public byte[] readBytes() throws IOException {
		return read(readInt());
	}
	
	public byte[] read(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length. - " + length);
		// Capping the initial capacity at 32 keeps a large declared length from being
		// preallocated.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.min(length, INIT_TEMPORARY_BUFFER_SIZE));
		
		byte[] buffer = new byte[INIT_TEMPORARY_BUFFER_SIZE];
		int total, readlen;
		total = 0;
		while(total<length) {
			// Each chunk is min(32, remaining): a length of 70 reads 32, 32, then 6.
			readlen = read(buffer, 0, (total + buffer.length < length) ? buffer.length : (length - total));
			if(0 < readlen)
				bo.write(buffer, 0, readlen);
			else if(readlen < 0)
				break;
			total += readlen;
		}

		return bo.toByteArray();
	}
	
	public void read(OutputStream o) throws IOException {
		read(o, INIT_TEMPORARY_BUFFER_SIZE); 
	}
	
	public void read(OutputStream o, int buffer_size) throws IOException {
		int len = 0;
		byte[] tmp = new byte[buffer_size];
		// Copying stops on a 0-length read as well as on -1.
		while((len = read(tmp)) > 0) {
			o.write(tmp, 0, len);
		}
	}
}
