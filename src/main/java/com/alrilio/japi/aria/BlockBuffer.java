/*
 * Collects bytes into a fixed-size array: fill appends as many as fit and reports how many it
 * took, and takeBytes returns what was gathered and empties the buffer.
 */
package com.alrilio.japi.aria;

class BlockBuffer {
    protected final byte[] buffer;
    protected int position = 0;
    protected int count = 0;

    BlockBuffer(int size) {
        this.buffer = new byte[size];
    }

    public void reset() {
        position = 0;
        count = 0;
    }

    //  Returns the number of bytes copied into the buffer
    public int fill(byte[] val, int offset, int length) {
        if (isFull() || length < 0) return 0;
        if (length > buffer.length) {
            length = buffer.length;
        }
        // Caps the copy at the space left: with a 16-byte buffer already holding 10, a 20-byte
        // request copies 6 and returns 6.
        if (length + count > buffer.length) {
            length = buffer.length - count;
        }
        System.arraycopy(val, offset, buffer, position, length);
        position += length;
        count += length;
        return length;
    }

    public boolean isFull() {
        if (count >= buffer.length) {
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        return count;
    }
    
    public byte[] takeBytes() {
    	byte[] output = null;
        if (!isFull()) {
        	output = new byte[count];
        	System.arraycopy(buffer, 0, output, 0, count);
        } else {
        	// When full, the backing array itself is returned, not a copy.
        	output = buffer;
        }
        position = 0;
        count = 0;
        return output;
    }
}
