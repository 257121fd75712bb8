/*
 * Builds length-prefixed binary messages on top of DataOutputStream. writeBytes and write(Object)
 * put a 4-byte big-endian length before the data; strings are encoded with this stream's charset,
 * and a nested MDBDataOutputStream is appended as one length-prefixed block. The no-argument
 * constructor writes into an in-memory buffer, which writeTo and toByteArray require; with any
 * other target they throw NotSupportedException.
 */
package com.alrilio.japi.io;

import com.alrilio.japi.MagicDBAPI;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.MDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MDBDataOutputStream extends DataOutputStream {

	/**
	 * Used only when write(Object) encodes a String.
	 */
	private String charset = MagicDBAPI.charSet;

	public MDBDataOutputStream() {
		super(new ByteArrayOutputStream());
	}
	
	public MDBDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * The copy holds out's content as one length-prefixed block, so it starts with a 4-byte length
	 * rather than the raw bytes.
	 */
	public MDBDataOutputStream(MDBDataOutputStream out) throws IOException {
		this();
		this.write(out);
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void writeLength(int length) throws IOException {
		this.writeInt(length);
	}

	public int writeBytes(byte[] b) throws IOException {
		return this.writeBytes(b, 0, b.length);
	}
	
	public int writeBytes(byte[] b, int off, int len) throws IOException {
		this.writeLength(len);
		this.write(b, off, len);
		// Returns only the data count: 5 bytes write 9 in total and return 5.
		return len;
	}

	public int write(Object o) throws IOException {
		int writelen = 0;
		
		if (o instanceof String) {
			// The length prefix counts encoded bytes, not characters.
			writelen = this.writeBytes(((String) o).getBytes(getCharset()));
		} else if (o instanceof MDBDataOutputStream) {
			MDBDataOutputStream bo = (MDBDataOutputStream) o;
			// Flushing first makes size() include everything written to bo. If bo does not write
			// into memory, writeTo throws after the length prefix has already been written here.
			bo.flush();
			writelen = bo.size();
			this.writeLength(writelen);
			bo.writeTo(this);
		} else {
			// A non-null unsupported type gets NotSupportedException when MDBUtils.isExist reports
			// it present, otherwise NullPointerException.
			if (MDBUtils.isExist(o))
				throw new NotSupportedException(
						"Object is not supported. - " + o.toString());
			else
				throw new NullPointerException();
		}
		
		return writelen;
	}
	
	public void writeTo(OutputStream o) throws IOException {
		if (this.out instanceof ByteArrayOutputStream) {
			((ByteArrayOutputStream)this.out).writeTo(o);
		} else 
			throw new NotSupportedException("This function is not supported.");
	}

	public void write(InputStream in) throws IOException {
		this.write(in, MDBDataInputStream.INIT_TEMPORARY_BUFFER_SIZE);
	}
	
	public void write(InputStream in, int buffer_size) throws IOException {
		int len = 0;
		byte[] tmp = new byte[buffer_size];
		// Unlike writeBytes, no length prefix is written; copying stops on a read of 0 or -1.
		while((len = in.read(tmp)) > 0) {
			this.write(tmp, 0, len);
		}
		this.flush();
	}
	
	public byte[] toByteArray() throws IOException {
		this.flush();
		if(this.out instanceof ByteArrayOutputStream)
			return ((ByteArrayOutputStream)this.out).toByteArray();
		else
			throw new NotSupportedException("This function is not supported.");
	}
	
}
