/*
 * Wraps a PolicyPacket in a fixed-size request: a header, the 320-byte body and 64 reserved zero
 * bytes. toBytes rejects any result that differs from length.
 */
package com.alrilio.japi.packet;

import com.alrilio.japi.cipher.EventRecord;
import com.alrilio.japi.exception.InvalidPacketSizeException;
import com.alrilio.japi.io.PacketOutputStream;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;

public class RequestPacket extends EventRecord implements Encodable {
	/** 패킷의 길이 (byte) */
	private long length = 510;
	/** 프로토콜 버전 */
	private long version;
	/** Sequence number */
	private long sequence;
	/** timestamp - 초 단위 */
	protected long timestamp = System.currentTimeMillis() / 1000;
	/** 패킷의 용량 */
	private long count = 320;
	/** PolicyPacket */
	private PolicyPacket body;

	public RequestPacket(PolicyPacket body) {
		this.body = body;
		if (this.body == null)
			throw new NullPointerException();
	}

	public byte[] toBytes() throws IOException {
		// Sizing the buffer to length makes toByteArray's array exactly 510 bytes when the content
		// fills it; longer content grows the buffer and fails the check below.
		PacketOutputStream pos = new PacketOutputStream((int) length);
		pos.writeIntFromLong(length);
		pos.writeIntFromLong(version);
		pos.writeIntFromLong(sequence);
		pos.writeLong(timestamp);
		// Only the low 8 bits of type and flag are written.
		pos.writeByte(type);
		pos.writeByte(flag);
		pos.writeIntFromLong(code);
		pos.writeFixedString(message, 96);
		pos.writeIntFromLong(count);
		pos.write(body.toBytes());
		// 64 byte 예약
		pos.writeFixedString(null, 64);
		byte[] buf = pos.toByteArray();
		if ((int) length != buf.length)
			throw new InvalidPacketSizeException("packet size = " + buf.length);
		return buf;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("len=").append(length).append(",");
		sb.append("ver=").append(version).append(",");
		sb.append("seq=").append(sequence).append(",");
		sb.append("method=").append(type).append(",");
		sb.append("result=").append(flag).append(",");
		// Both flag and message appear under the key result, and timestamp is not included.
		sb.append("result=").append(StringUtil.null2void(this.message))
				.append(",");
		sb.append("code=").append(code).append(",");
		sb.append("count=").append(this.count).append(",");
		sb.append("body=").append(body.toString());
		return sb.toString();
	}
}
