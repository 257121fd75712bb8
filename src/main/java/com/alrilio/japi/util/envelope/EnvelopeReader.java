/*
 * Parses the header EnvelopeWriter produces and then serves the encrypted body that follows. The
 * constructor reads the header eagerly, so afterwards the stream sits at the first ciphertext byte
 * and getHeader() only returns the parsed result.
 */
package com.alrilio.japi.util.envelope;

import com.dreamsecurity.jcaos.cms.EnvelopedData;
import com.alrilio.japi.cipher.FileDecryptHeader;
import com.alrilio.japi.io.MDBDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnvelopeReader extends MDBDataInputStream {
    private final FileDecryptHeader header;
    private final ByteBuffer buffer = ByteBuffer.allocate(4);

    public EnvelopeReader(InputStream in) throws IOException {
        super(in);
        this.header = this.readHeader(in);
    }

    public FileDecryptHeader getHeader() {
        return this.header;
    }

    protected FileDecryptHeader readHeader(InputStream in) throws IOException {
        FileDecryptHeader header = new FileDecryptHeader();
        header.setType(this.readSwappedInt(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN));
        header.setVersion(this.readSwappedInt(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN));
        header.setLength(this.readSwappedInt(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN));
        header.setFileLengthLow(this.readInt());
        header.setFileLengthHigh(this.readInt());
        // length counts the five 4-byte fields, the name, its terminator and the envelope; the
        // name ab (4 bytes in UTF-16LE) with a 100-byte envelope gives length 128, so dataleng is
        // 108.
        int dataleng = header.getLength() - 20;
        if (dataleng < 0) {
            throw new IOException((new StringBuffer("Invalid file format - ")).append(header).toString());
        } else {
            Utf16NameStream nameStream = new Utf16NameStream(this);
            int nullCount = 0;

            byte b;
            for (; nullCount < 4 && dataleng > 0; --dataleng) {
                b = this.readByte();
                nameStream.write(b);
                if (b == 0) {
                    ++nullCount;
                } else {
                    nullCount = 0;
                }
            }

            header.setFileName(nameStream.toString());

            // skip to the DER SEQUENCE tag (0x30) that starts the enveloped data
            for (; this.readByte() != 48 && dataleng > 0; --dataleng) {
            }
            if (dataleng <= 0) {
                throw new IOException("Invalid envelope header - no enveloped data.");
            }

            // The skip loop read the 0x30 tag without counting it down, so dataleng still includes
            // it; continuing 108, the name loop counts 7 bytes and the skip loop one zero, leaving
            // 100, the tag going back at index 0.
            byte[] data = new byte[dataleng];
            data[0] = 48;
            this.readFully(data, 1, dataleng - 1);
            header.setContent(EnvelopedData.getInstance(data));

            return header;
        }
    }

    /**
     * Reverses the byte order of the readInt value, e.g. 0x01020304 becomes 0x04030201; clear()
     * rewinds the shared buffer for the read and flip() leaves it at position 0 for the next call.
     */
    protected int readSwappedInt(ByteOrder srcByteOrder, ByteOrder dstByteOrder) throws IOException {
        this.buffer.order(srcByteOrder).putInt(this.readInt()).clear();
        int val = this.buffer.order(dstByteOrder).getInt();
        this.buffer.flip();
        return val;
    }
}
