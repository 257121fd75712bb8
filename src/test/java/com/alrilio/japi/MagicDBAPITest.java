package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.PbkdfHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The jobs of MagicDBAPI and MagicDBAPIBa on the shipped sample policies (conf/, HOWTOGET=2). */
class MagicDBAPITest {
    static final String TEXT = "hello world 1234567890";
    static final String KOREAN = "한글 데이터 값입니다";

    public static class Person {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        private Object note;
        public Object getNote() { return note; }
        public void setNote(Object note) { this.note = note; }
    }

    /** F, S, L, G, E, B, R in BASE64 and HEX: the '[' sits where the padding type puts it. */
    @Test
    void everyPaddingTypeRoundTrips() throws Exception {
        String[][] cases = {
            {"POLICY001", "["}, {"POLICY002", "hello ["}, {"POLICY003", "["}, {"POLICY004", "hel["},
            {"POLICY005", "hello world 123456["}, {"POLICY006", "68656c["}, {"POLICY007", "["},
            {"POLICY008", "["}, {"POLICY009", "["}};
        for (String[] c : cases) {
            String enc = BehindLicence.run(() -> MagicDBAPI.encrypt(c[0], TEXT));
            assertTrue(enc.startsWith(c[1]), c[0] + " " + enc);
            assertEquals(TEXT, MagicDBAPI.decrypt(c[0], enc), c[0]);
            assertEquals(TEXT, new String(MagicDBAPI.decrypt(c[0], enc.getBytes("utf-8")), "utf-8"), c[0]);
            assertEquals(KOREAN, MagicDBAPI.decrypt(c[0], MagicDBAPI.encrypt(c[0], KOREAN)), c[0]);
        }
        // E keeps the last 4 characters, B encrypts only the first 4.
        assertTrue(MagicDBAPI.encrypt("POLICY007", TEXT).endsWith("]7890".substring(1)));
        assertTrue(MagicDBAPI.encrypt("POLICY008", TEXT).endsWith("o world 1234567890"));
        // R puts random characters in front: two encryptions differ.
        assertNotEquals(MagicDBAPI.encrypt("POLICY009", TEXT), MagicDBAPI.encrypt("POLICY009", TEXT));
    }

    /** Multi-byte values: a stored G head, short L and E values, dataGrp at plainLen, MagicDBAPIBa's G, L, B. */
    @Test
    void koreanValuesByCharacters() throws Exception {
        String g = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY006", "대한민국만세"));
        assertTrue(g.startsWith(HexCodec.toHexString("대한민".getBytes("utf-8")) + "["), g);
        assertEquals(g, MagicDBAPI.encrypt("POLICY006", g));
        assertEquals("홍길동", BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY005", "홍길동")));
        assertEquals("홍길", BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY007", "홍길")));
        assertEquals("616263646566", BehindLicence.run(() -> MagicDBAPI.dataGrp("POLICY002", "abcdef")));
        // POLICY011's tail of 20 Korean characters and POLICY012's head of 6 take two cipher blocks.
        for (String[] c : new String[][] {{"POLICY006", "대한민국만세"}, {"POLICY011", "가나다라마바사아자차카타파하가나다라마바사"}, {"POLICY012", "대한민국만세 만만세"}}) {
            BehindLicence.run(() -> MagicDBAPI.encrypt(c[0], c[1]));
            assertEquals(c[1], MagicDBAPIBa.decrypt(c[0], MagicDBAPIBa.encrypt(c[0], c[1])), c[0]);
        }
    }

    @Test
    void trimTypesAndAlreadyEncryptedValues() throws Exception {
        String enc = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY001", "  abc  ", "B"));
        assertEquals("abc", MagicDBAPI.decrypt("POLICY001", enc));
        assertEquals("  abc", MagicDBAPI.decrypt("POLICY001", MagicDBAPI.encrypt("POLICY001", "  abc  ", "R")));
        assertEquals("abc  ", MagicDBAPI.decrypt("POLICY001", MagicDBAPI.encrypt("POLICY001", "  abc  ", "L")));
        assertEquals(enc, MagicDBAPI.encrypt("POLICY001", enc));
        // CHECK_SQUARE_BRACKET=true: a value without its '[' is an error.
        assertThrows(MDBException.class, () -> MagicDBAPI.decrypt("POLICY001", "plain value"));
    }

    @Test
    void digitsUnderEveryPaddingType() throws Exception {
        for (int i = 1; i <= 9; i++) {
            String p = "POLICY00" + i;
            String enc = BehindLicence.run(() -> MagicDBAPI.encryptNum(p, "8001011234567"));
            assertTrue(enc.contains("["), p);
            assertEquals("8001011234567", MagicDBAPI.decryptNum(p, enc), p);
        }
    }

    @Test
    void binaryRoundTrips() throws Exception {
        byte[] data = {0, 1, 2, (byte) 0xff, 5};
        byte[] enc = BehindLicence.run(() -> MagicDBAPI.encryptBin("POLICY001", data));
        assertEquals(16, enc.length);
        assertArrayEquals(data, MagicDBAPI.decryptBin("POLICY001", enc));
        assertArrayEquals(data, MagicDBAPIBa.decryptBin("POLICY001", MagicDBAPIBa.encryptBin("POLICY001", data)));
    }

    @Test
    void numbersKeepTheirLength() throws Exception {
        for (String p : new String[] {"POLICY001", "POLICY002", "POLICY003"}) {
            for (byte[] data : new byte[][] {{7}, "12345678".getBytes(), "0123456789abcdef".getBytes()}) {
                byte[] enc = BehindLicence.run(() -> MagicDBAPI.numberEnc(p, data));
                assertEquals(data.length, enc.length);
                assertArrayEquals(data, MagicDBAPI.numberDec(p, enc), p);
                assertArrayEquals(data, MagicDBAPIBa.numberDec(p, MagicDBAPIBa.numberEnc(p, data)), p);
            }
        }
    }

    @Test
    void objectsBeansMapsAndLists() throws Exception {
        String enc = (String) BehindLicence.run(() -> MagicDBAPI.encryptObject("POLICY002", TEXT));
        assertEquals(TEXT, MagicDBAPI.decryptObject("POLICY002", enc));
        byte[] bin = (byte[]) MagicDBAPI.encryptObject("POLICY002", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) MagicDBAPI.decryptObject("POLICY002", bin));

        Person bean = new Person();
        bean.setName(TEXT);
        MagicDBAPI.encrypt("POLICY002", bean, "name");
        assertTrue(bean.getName().startsWith("hello ["));
        MagicDBAPI.decrypt("POLICY002", bean, "name");
        assertEquals(TEXT, bean.getName());
        // An Object-typed property is read and written too; a value that is no String is refused.
        bean.setNote(TEXT);
        MagicDBAPI.encrypt("POLICY002", bean, "note");
        assertEquals(TEXT, MagicDBAPI.decrypt("POLICY002", (String) bean.getNote()));
        bean.setNote(5);
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("POLICY002", bean, "note"));

        Map map = new HashMap();
        map.put("k", TEXT);
        MagicDBAPI.encrypt("POLICY002", map, (Object) "k");
        MagicDBAPI.decrypt("POLICY002", map, (Object) "k");
        assertEquals(TEXT, map.get("k"));

        List list = new ArrayList(Arrays.asList(TEXT, "second value"));
        MagicDBAPI.encrypt("POLICY002", list);
        assertTrue(((String) list.get(0)).startsWith("hello ["), list.toString());
        MagicDBAPI.decrypt("POLICY002", list);
        assertEquals(Arrays.asList(TEXT, "second value"), list);

        List beans = new ArrayList();
        for (int i = 0; i < 3; i++) {
            Person p = new Person();
            p.setName(TEXT);
            beans.add(p);
        }
        MagicDBAPI.encrypt("POLICY002", beans, "name");
        String once = MagicDBAPI.encrypt("POLICY002", TEXT);
        for (Object p : beans) assertEquals(once, ((Person) p).getName());
        MagicDBAPI.decrypt("POLICY002", beans, "name");
        for (Object p : beans) assertEquals(TEXT, ((Person) p).getName());
        MagicDBAPI.encrypt("POLICY002", beans, Person.class, "name");
        MagicDBAPI.decrypt("POLICY002", beans, Person.class, "name");
        for (Object p : beans) assertEquals(TEXT, ((Person) p).getName());
    }

    @Test
    void streams() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        BehindLicence.run(() -> {
            enc.reset();
            MagicDBAPI.encrypt("POLICY001", new ByteArrayInputStream(data), enc);
            return null;
        });
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        MagicDBAPI.decrypt("POLICY001", new ByteArrayInputStream(enc.toByteArray()), dec);
        assertArrayEquals(data, dec.toByteArray());

        // read() byte by byte gains no bytes while the cipher holds back a partial block
        InputStream in = MagicDBAPI.getNewCipherInputStream(Cipher.DECRYPT_MODE, "POLICY001", new ByteArrayInputStream(enc.toByteArray()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        assertArrayEquals(data, bytes.toByteArray());
    }

    @Test
    void rawCipherWithoutPolicy() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        byte[] enc = BehindLicence.run(() -> MagicDBAPI.encrypt("AES/CBC/PKCS5Padding", iv, key, TEXT.getBytes()));
        assertArrayEquals(TEXT.getBytes(), MagicDBAPI.decrypt("AES/CBC/PKCS5Padding", iv, key, enc));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        assertArrayEquals(aes.doFinal(TEXT.getBytes()), enc);
    }

    @Test
    void hashAndHmac() throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes("utf-8"));
        String b64 = java.util.Base64.getEncoder().encodeToString(sha);
        assertEquals(b64, MagicDBAPI.hash("SHA256", TEXT));
        assertEquals(b64, MagicDBAPI.hashBin("SHA-256", TEXT.getBytes("utf-8")));
        assertArrayEquals(sha, MagicDBAPI.hash(TEXT.getBytes("utf-8"), "SHA-256"));
        assertEquals(b64, MagicDBAPIBa.hash("SHA-256", TEXT));
        assertEquals(b64, MagicDBAPIBa.hashBin("SHA-256", TEXT.getBytes("utf-8")));

        byte[] data = TEXT.getBytes();
        byte[] mac = BehindLicence.run(() -> MagicDBAPI.hmac("POLICY001", data));
        assertEquals(32, mac.length);
        assertArrayEquals(mac, MagicDBAPI.hmac("POLICY001", "HmacSHA256", data));
        // The derived key depends on the array's length; the MAC covers the range alone.
        byte[] framed = new byte[data.length + 6];
        System.arraycopy(data, 0, framed, 3, data.length);
        byte[] ranged = MagicDBAPI.hmac("POLICY001", "HmacSHA256", framed, 3, data.length);
        assertArrayEquals(ranged, MagicDBAPI.hmac("POLICY001", framed, 3, data.length));
        System.arraycopy(new byte[] {9, 9, 9}, 0, framed, 0, 3);
        assertArrayEquals(ranged, MagicDBAPI.hmac("POLICY001", framed, 3, data.length));
        assertEquals(64, MagicDBAPI.hmac("POLICY001", "HmacSHA512", data).length);
        // PBKDF2 takes the password's decoded text, no padding characters after it.
        String password = KOREAN + KOREAN + KOREAN;
        byte[] pw = password.getBytes("utf-8");
        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        assertArrayEquals(kf.generateSecret(new PBEKeySpec(password.toCharArray(), pw, 1024, 128)).getEncoded(), PbkdfHelper.pbkdf2("HmacSHA256", pw, pw, 1024, 16));
    }

    @Test
    void groupKeyIsTheHexOfTheClearHead() throws Exception {
        assertEquals("68656c6c6f20", BehindLicence.run(() -> MagicDBAPI.dataGrp("POLICY002", TEXT)));
        assertEquals("68656c6c6f20", MagicDBAPIBa.dataGrp("POLICY002", TEXT));
        MDBException e = assertThrows(MDBException.class, () -> MagicDBAPI.dataGrp("POLICY002", "abc"));
        assertEquals(com.alrilio.japi.cipher.ErrorCode.INSUFFICIENT_DATA, e.getLastError());
    }

    @Test
    void cacheAndSettings() throws Exception {
        String enc = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY001", TEXT));
        assertEquals(0, MagicDBAPI.clearPolicies());
        assertEquals(0, MagicDBAPI.clearPolicy("POLICY001"));
        assertEquals(TEXT, BehindLicence.run(() -> MagicDBAPI.decrypt("POLICY001", enc)));
        assertEquals(0, MagicDBAPIBa.clearPolicies());
        assertEquals(0, MagicDBAPIBa.clearPolicy("POLICY001"));
        assertThrows(MDBException.class, () -> MagicDBAPI.clearPolicy(""));

        MagicDBAPI.setCharset("euc-kr");
        try {
            String korean = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY002", KOREAN));
            assertEquals(KOREAN, MagicDBAPI.decrypt("POLICY002", korean));
            // Five bytes hold fewer than the four clear characters of E: the value stays as it is.
            assertEquals("A한한", BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY007", "A한한")));
            // A result type other than BASE64/HEX carries the raw cipher bytes.
            MagicDBAPI.setCharset("ISO-8859-1");
            String raw = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY010", TEXT));
            assertEquals(33, raw.length());
            assertEquals(TEXT, MagicDBAPI.decrypt("POLICY010", raw));
        } finally {
            MagicDBAPI.setCharset("utf-8");
        }
        assertThrows(java.nio.charset.UnsupportedCharsetException.class, () -> MagicDBAPI.setCharset("no-such-charset"));

        // Without a licence the providers install but the licence check fails.
        assertEquals(false, MagicDBAPI.installProvider());
    }

    @Test
    void olderSiblingEncryptsAndDecrypts() throws Exception {
        // POLICY011 (L, 20 characters) takes two cipher blocks.
        for (String p : new String[] {"POLICY001", "POLICY002", "POLICY005", "POLICY007", "POLICY008", "POLICY009", "POLICY011"}) {
            // MagicDBAPIBa runs the licence check on every call: it works on the context that a
            // MagicDBAPI call behind the check has pooled.
            BehindLicence.run(() -> MagicDBAPI.encrypt(p, TEXT));
            String enc = MagicDBAPIBa.encrypt(p, TEXT);
            assertEquals(TEXT, MagicDBAPIBa.decrypt(p, enc), p);
            assertEquals(TEXT, MagicDBAPI.decrypt(p, enc), p);
        }
    }
}
