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
            // The name is followed by three or four zero bytes of its terminator: drop them, and
            // give back the zero high byte of a last character such as 'a' (61 00).
            int n = this.count;
            while (n > 0 && this.buf[n - 1] == 0) n--;
            return new String(this.buf, 0, n + n % 2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
