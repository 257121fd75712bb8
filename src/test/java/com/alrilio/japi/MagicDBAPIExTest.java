package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** Typed values and Oracle LOBs on the sample policies (conf/, HOWTOGET=2). */
class MagicDBAPIExTest {
    static final String TEXT = "hello world 1234567890";

    @Test
    void numbersKeepTheirType() throws Exception {
        int i = BehindLicence.run(() -> MagicDBAPIEx.Api_IntEnc("POLICY001", 123456));
        assertNotEquals(123456, i);
        assertEquals(123456, MagicDBAPIEx.Api_IntDec("POLICY001", i));
        long l = MagicDBAPIEx.Api_LongEnc("POLICY001", 1234567890123L);
        assertEquals(1234567890123L, MagicDBAPIEx.Api_LongDec("POLICY001", l));
        double d = MagicDBAPIEx.Api_DoubleEnc("POLICY001", 1234.5678);
        assertEquals(1234.5678, MagicDBAPIEx.Api_DoubleDec("POLICY001", d));
        // a double keeps its two leading bytes (sign, exponent) in clear
        assertEquals(Double.doubleToLongBits(1234.5678) >>> 48, Double.doubleToLongBits(d) >>> 48);
        // every float bit pattern comes back, NaN patterns included
        for (int bits = 0; bits < 2000; bits++) {
            float f = Float.intBitsToFloat(bits * 2147483 + 12345);
            float e = MagicDBAPIEx.Api_FloatEnc("POLICY001", f);
            assertEquals(Float.floatToRawIntBits(f), Float.floatToRawIntBits(MagicDBAPIEx.Api_FloatDec("POLICY001", e)));
        }
        // the ciphertext of an infinity is a NaN pattern whose bits must survive
        for (double inf : new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY})
            assertEquals(inf, MagicDBAPIEx.Api_DoubleDec("POLICY001", MagicDBAPIEx.Api_DoubleEnc("POLICY001", inf)));
    }

    @Test
    void auditedNumbersWithTheAccessFiles() throws Exception {
        // Built once by a plain call: the IP rule then applies without the MAC rule.
        BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY002", TEXT));
        int i = BehindLicence.run(() -> MagicDBAPIEx.Api_IntEnc("POLICY002", 42, "127.0.0.1", "scott", "payroll", "T", "F", "Q"));
        assertEquals(42, MagicDBAPIEx.Api_IntDec("POLICY002", i, "127.0.0.1", "scott", "payroll", "T", "F", "Q"));
        double d = MagicDBAPIEx.Api_DoubleEnc("POLICY002", 0.25, "127.0.0.1", "scott", "payroll", "T", "F", "Q");
        assertEquals(0.25, MagicDBAPIEx.Api_DoubleDec("POLICY002", d, "127.0.0.1", "scott", "payroll", "T", "F", "Q"));
    }

    @Test
    void objectsOfEveryNumericType() throws Exception {
        Object big = BehindLicence.run(() -> MagicDBAPI.encryptObject("POLICY001", new BigDecimal(1234)));
        assertTrue(big instanceof Long, big.getClass().getName());
        assertEquals(1234L, MagicDBAPI.decryptObject("POLICY001", new BigDecimal((Long) big)));
        Double scaled = (Double) MagicDBAPI.encryptObject("POLICY001", new BigDecimal("12.50"));
        assertEquals(12.5, MagicDBAPI.decryptObject("POLICY001", new BigDecimal(scaled)));
        assertEquals(2.5f, MagicDBAPI.decryptObject("POLICY001", MagicDBAPI.encryptObject("POLICY001", 2.5f)));
        assertEquals(7.75, MagicDBAPI.decryptObject("POLICY001", MagicDBAPI.encryptObject("POLICY001", 7.75)));
    }

    /** Whole seconds (past 2038 too) are encrypted, then masked with 0x2FFFFFFFFF (the design as written). */
    @Test
    void datesBecomeMaskedWholeSeconds() throws Exception {
        long ms = 2300000000123L;
        java.util.Set<Long> encrypted = new java.util.HashSet<Long>();
        java.util.Date[] dates = {new Timestamp(ms), new java.sql.Time(ms), new java.sql.Date(ms), new java.util.Date(ms)};
        for (java.util.Date date : dates) {
            java.util.Date enc = BehindLicence.run(() -> date instanceof Timestamp ? MagicDBAPIEx.Api_DateEnc("POLICY001", (Timestamp) date)
                    : date instanceof java.sql.Time ? MagicDBAPIEx.Api_DateEnc("POLICY001", (java.sql.Time) date)
                    : date instanceof java.sql.Date ? MagicDBAPIEx.Api_DateEnc("POLICY001", (java.sql.Date) date)
                    : MagicDBAPIEx.Api_DateEnc("POLICY001", date));
            assertEquals(date.getClass(), enc.getClass());
            assertEquals(0, enc.getTime() % 1000);
            assertTrue(enc.getTime() / 1000 <= 0x2FFFFFFFFFL);
            encrypted.add(enc.getTime());
        }
        assertEquals(1, encrypted.size(), encrypted.toString());
        assertTrue(MagicDBAPI.encryptObject("POLICY001", dates[0]) instanceof Timestamp);
        assertTrue(MagicDBAPI.decryptObject("POLICY001", dates[0]) instanceof Timestamp);
    }

    @Test
    void lobsDecryptHashAndEncryptIntoTemporaryLobs() throws Exception {
        byte[] cipher = BehindLicence.run(() -> MagicDBAPI.encryptBin("POLICY001", TEXT.getBytes()));
        BLOB blob = mock(BLOB.class);
        when(blob.length()).thenReturn((long) cipher.length);
        when(blob.getBytes(1, cipher.length)).thenReturn(cipher);
        assertArrayEquals(TEXT.getBytes(), MagicDBAPIEx.Api_blobDecToBytes("POLICY001", blob));
        assertEquals(MagicDBAPI.hashBin("SHA-256", cipher), MagicDBAPIEx.Api_blobHash("SHA-256", blob));

        String text = MagicDBAPI.encrypt("POLICY001", TEXT);
        CLOB clob = mock(CLOB.class);
        when(clob.getCharacterStream()).thenReturn(new StringReader(text));
        when(clob.length()).thenReturn((long) text.length());
        when(clob.getChars(1L, text.length(), new char[text.length()])).thenAnswer(a -> {
            text.getChars(0, text.length(), (char[]) a.getArgument(2), 0);
            return text.length();
        });
        assertEquals(TEXT, MagicDBAPIEx.Api_clobDecToString("POLICY001", clob));
        assertEquals(MagicDBAPI.hash("SHA-256", text), MagicDBAPIEx.Api_clobHash("SHA-256", clob));

        Connection conn = mock(Connection.class);
        BLOB tempBlob = mock(BLOB.class);
        ByteArrayOutputStream blobBytes = new ByteArrayOutputStream();
        when(tempBlob.getBinaryOutputStream()).thenReturn(blobBytes);
        CLOB tempClob = mock(CLOB.class);
        StringWriter clobChars = new StringWriter();
        when(tempClob.getCharacterOutputStream()).thenReturn(clobChars);
        try (MockedStatic<BLOB> b = mockStatic(BLOB.class); MockedStatic<CLOB> c = mockStatic(CLOB.class)) {
            b.when(() -> BLOB.createTemporary(any(Connection.class), anyBoolean(), anyInt())).thenReturn(tempBlob);
            c.when(() -> CLOB.createTemporary(any(Connection.class), anyBoolean(), anyInt())).thenReturn(tempClob);
            assertEquals(tempBlob, MagicDBAPIEx.Api_bytesEncToBlob("POLICY001", TEXT.getBytes(), conn));
            assertEquals(tempClob, MagicDBAPIEx.Api_stringEncToClob("POLICY001", TEXT, conn));
        }
        assertArrayEquals(TEXT.getBytes(), MagicDBAPI.decryptBin("POLICY001", blobBytes.toByteArray()));
        assertEquals(TEXT, MagicDBAPI.decrypt("POLICY001", clobChars.toString()));
    }
}
