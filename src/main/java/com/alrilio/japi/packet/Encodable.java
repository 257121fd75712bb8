/*
 * Lets a packet serialize itself into a byte array.
 */
package com.alrilio.japi.packet;

import java.io.IOException;

public interface Encodable {
	public byte[] toBytes() throws IOException;
}
