/*
 * Serializes the inherited log-entry fields into a fixed 320-byte layout and renders them as
 * comma-separated key=value text.
 */
package com.alrilio.japi.packet;

import com.alrilio.japi.cipher.CryptoLogEntry;
import com.alrilio.japi.io.PacketOutputStream;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;

public class PolicyPacket extends CryptoLogEntry implements Encodable {

	public byte[] toBytes() throws IOException {
		// The widths 64+16+32+64+64+64+16 sum to 320, which matches both the initial size and
		// RequestPacket's count. A null field becomes zeros.
		PacketOutputStream p = new PacketOutputStream(320);
		
		p.writeFixedString(this.policy, 64);
		p.writeFixedString(this.clientIp, 16);
		p.writeFixedString(this.user, 32);
		p.writeFixedString(this.app, 64);
		p.writeFixedString(this.table, 64);
		p.writeFixedString(this.field, 64);
		p.writeFixedString(this.queryType, 16);
		
		return p.toByteArray();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// null2void keeps null fields from breaking the text.
		sb.append("policy=").append(StringUtil.null2void(this.policy))
				.append(",");
		sb.append("client_ip=").append(StringUtil.null2void(this.clientIp))
				.append(",");
		sb.append("user=").append(StringUtil.null2void(this.user)).append(",");
		sb.append("app=").append(StringUtil.null2void(this.app)).append(",");
		sb.append("table=").append(StringUtil.null2void(this.table))
				.append(",");
		sb.append("field=").append(StringUtil.null2void(this.field))
				.append(",");
		sb.append("query_type=").append(StringUtil.null2void(this.queryType));
		return sb.toString();
	}
}
