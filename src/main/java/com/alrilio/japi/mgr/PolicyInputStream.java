/*
 * Reads and builds the HMAC-checked packet that carries a policy body, and reads the body's
 * length-prefixed strings. wrapPacket lays out an int total length, a 32-byte HMAC keyed by getIv,
 * then the body. readVerifiedBody parses that header and checks the HMAC. It then resets the
 * stream to the start of the body so that readString calls can walk the fields.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.io.MDBDataInputStream;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HmacUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PolicyInputStream extends MDBDataInputStream {
	public PolicyInputStream(byte[] data) {
		super(new ByteArrayInputStream(data));
	}

	public int readLength() throws IOException {
		return readInt();
	}

	public byte[] readByteArray() throws IOException {
		int length = readLength();
		// A zero or negative length gives an empty array and consumes no further bytes.
		return (length > 0) ? read(length) : new byte[0];
	}

	public String readString() throws IOException {
		// Bytes are decoded with the platform default charset.
		return new String(readByteArray());
	}

	public byte[] readVerifiedBody(int availableSize, int maxAvailableSize, KeyIvPair keyInfo) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		int packetLength = readLength();
		// The packet length counts its own 4-byte field, the HMAC and the body, and must not
		// exceed the decrypted size.
		if (packetLength > availableSize) {
			throw new IOException(new StringBuffer().append("Not match size: ").append(packetLength).append(" > ").append(availableSize).toString());
		}

		byte[] hmac = read(32);
		// For example, packetLength 200 leaves 200 - 36 = 164 body bytes, while a length of 36 or
		// less is rejected.
		int bodyLength = packetLength - (4 + 32);
		if (bodyLength <= 0) {
			throw new IOException(new StringBuffer().append("The message body size value is invalid. - ").append(bodyLength).toString());
		}

		// Mark and reset are needed to return to the start of the body after hashing it.
		if (!markSupported()) {
			throw new IOException("mark/reset not supported.");
		}
		mark(bodyLength);

		byte[] body = read(bodyLength);
		// The HMAC key is keyInfo.getIv(), the same source wrapPacket uses, so both sides must
		// receive matching parameters.
		byte[] calcHmac = HmacUtil.hmac(keyInfo.getIv(), body);

		if (!Arrays.equals(hmac, calcHmac)) {
			throw new IOException("Check validation failure.");
		}

		// rewind so the body fields can be read from this stream
		reset();
		// The caller also gets the body bytes, but the stream itself is positioned before them.
		return body;
	}

	// Packet layout: total length (int), 32-byte HMAC, body.
	public static byte[] wrapPacket(byte[] body, KeyIvPair keyInfo) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		if (body == null) {
			throw new NullPointerException();
		}
		byte[] hmac = HmacUtil.hmac(keyInfo.getIv(), body);

		// readVerifiedBody reads exactly 32 HMAC bytes, so any other size would misalign the body.
		if (hmac.length != 32) {
			throw new IllegalArgumentException(new StringBuffer().append(hmac.length).append("!=").append(32).toString());
		}

		MDBDataOutputStream baos = new MDBDataOutputStream();
		// The length includes the 4-byte int itself, so a 100-byte body gives 4 + 32 + 100 = 136.
		baos.writeInt(4 + hmac.length + body.length);
		baos.write(hmac);
		baos.write(body);
		return baos.toByteArray();
	}
}
