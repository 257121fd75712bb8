/*
 * Passes writes straight to the wrapped stream but makes close() a no-op, so the stream stays open
 * after a wrapping stream finishes.
 */
package com.alrilio.japi.aria;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Title: </b>NonClosingOutputStream</p>
 */
class NonClosingOutputStream extends FilterOutputStream{
    final SymmetricCipher owner;
    NonClosingOutputStream(SymmetricCipher owner, OutputStream out){
        super(out);
        this.owner = owner;
    }
    public void write(byte[] b, int off, int len) throws IOException{
        // Writes the whole range in one call instead of FilterOutputStream's byte-by-byte default.
        this.out.write(b, off, len);
    }
    public void close() throws IOException{
        //CipherOutputStream은 모든 처리후 close()를 호출하는데,
        //NonClosingOutputStream은 닫혀서는 안됨. 주의!
    }
}
