package com.alrilio.japi.util.envelope;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

class Utf16NameStream extends ByteArrayOutputStream {
    final EnvelopeReader reader;

    Utf16NameStream(EnvelopeReader outerThis) {
        this.reader = outerThis;
    }

    public String toString() {
        try {
            return new String(this.buf, 0, this.count - 3, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
