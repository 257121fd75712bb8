package com.alrilio.japi.util;

import java.math.BigInteger;

/**
 * <pre>
 * HexBigInteger Class
 * 16진수 문자열의 길이로 비트 길이를 정하는 BigInteger
 * 
 * </pre>
 */
class HexBigInteger extends BigInteger {
    private final String hexText;

    HexBigInteger(String value, int radix, String hexText) {
        super(value, radix);
        this.hexText = hexText;
    }

    // Bit length follows the hex text length so toByteArray() keeps its byte count.
    public int bitLength() {
        return (hexText.length() * 4) + ((hexText.length() < 2) ? 0 : -1);
    }

}
