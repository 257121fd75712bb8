package com.alrilio.japi.util;

import java.math.BigInteger;

class SizedBigInteger extends BigInteger {

    private final int byteCount;

    SizedBigInteger(String value, int byteCount) {
        super(value);
        this.byteCount = byteCount;
    }

    // Fixed bit length so that toByteArray() yields byteCount bytes.
    public int bitLength() {
        return (byteCount - 1) * 8;
    }

}
