/*
 * Writes the header that EnvelopeReader parses: three byte-swapped ints, two plain ints for the
 * file length, the UTF-16LE file name, four zero bytes, then the DER-encoded envelope, after which
 * the caller streams the encrypted body.
 */
package com.alrilio.japi.util.envelope;

import com.alrilio.japi.cipher.FileHeader;
import com.alrilio.japi.io.MDBDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnvelopeWriter extends MDBDataOutputStream {
    private final ByteBuffer buffer = ByteBuffer.allocate(4);
    private final byte[] terminator = new byte[4];

    public EnvelopeWriter(OutputStream os) {
        super(os);
    }

    public void writeHeader(FileHeader header) throws IOException {
        byte[] name = header.getFileName().getBytes("UTF-16LE");
        byte[] data = header.getContent().getEncoded();
        // 20 counts the five 4-byte fields and 4 the terminator; the reader subtracts the 20 again
        // to find how many name, terminator and envelope bytes follow.
        header.setLength(20 + data.length + name.length + 4);
        this.writeSwappedInt(header.getType(), ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN);
        this.writeSwappedInt(header.getVersion(), ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN);
        this.writeSwappedInt(header.getLength(), ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN);
        this.writeInt(header.getFileLengthLow());
        this.writeInt(header.getFileLengthHigh());
        this.write(name);
        this.write(this.terminator);
        this.write(data);
    }

    protected void writeSwappedInt(int val, ByteOrder srcByteOrder, ByteOrder dstByteOrder) throws IOException {
        this.buffer.clear();
        this.buffer.order(srcByteOrder).putInt(val).flip();
        this.writeInt(this.buffer.order(dstByteOrder).getInt());
    }
}
