package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrilio.japi.exception.MDBException;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/** Access-checked calls with the rules of the HOWTOGET=2 files (src/test/resources/access). */
class AccessFilesTest {
    static {
        System.setProperty("MDB_CONFIG_PATH", "src/test/resources/access/SolleDex.conf");
    }
    static final String TEXT = "8001011234567";

    static String enc(String policy, String user) throws Exception {
        return BehindLicence.run(() -> MagicDBAPI.encrypt(policy, TEXT, "127.0.0.1", user, "Payroll", "EMP", "SSN", "SELECT"));
    }

    static String dec(String policy, String value, String user) {
        return MagicDBAPI.decrypt(policy, value, "127.0.0.1", user, "payroll", "EMP", "SSN", "SELECT");
    }

    @Test
    void allowedCallsPassAndWriteTheirLogLine() throws Exception {
        StringWriter log = new StringWriter();
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        Logger.getRootLogger().setLevel(Level.DEBUG);
        String enc = enc("P1", "SCOTT");
        assertTrue(enc.startsWith("80["), enc);
        assertEquals(TEXT, dec("P1", enc, "scott"));
        assertTrue(log.toString().contains("ENC: POLICY[P1] IP[127.0.0.1] USER[SCOTT]"), log.toString());
        assertTrue(log.toString().contains("RESULT[SUCC]"), log.toString());
    }

    @Test
    void permissionsApply() throws Exception {
        String enc = enc("P1", "scott");
        // "M": the mask character as long as the value handed in
        assertEquals(enc.replaceAll(".", "#"), dec("P1", enc, "guest"));
        assertEquals(enc, dec("P1", enc, "viewer"));
        assertEquals(TEXT, dec("급여", enc("급여", "anyone"), "anyone"));
        // A value that does not decrypt is an error, not the input handed back.
        assertThrows(MDBException.class, () -> dec("P1", "80[%%%%", "scott"));
        assertEquals(com.alrilio.japi.cipher.ErrorCode.ENCRYPT_NOT_ALLOWED,
                assertThrows(MDBException.class, () -> enc("P1", "writer")).getLastError());
        assertEquals(com.alrilio.japi.cipher.ErrorCode.DECRYPT_NOT_ALLOWED,
                assertThrows(MDBException.class, () -> dec("P1", enc, "writer")).getLastError());
        byte[] bin = MagicDBAPI.encryptBin("P1", TEXT.getBytes(), "127.0.0.1", "scott", "payroll", "T", "F", "Q");
        assertEquals(TEXT, new String(MagicDBAPI.decryptBin("P1", bin, "127.0.0.1", "scott", "payroll", "T", "F", "Q")));
        assertEquals(new String(bin, "ISO-8859-1").replaceAll("(?s).", "#"), new String(MagicDBAPI.decryptBin("P1", bin, "127.0.0.1", "guest", "payroll", "T", "F", "Q")));
    }

    @Test
    void refusedAddressesUsersAndApplications() throws Exception {
        enc("P1", "scott");
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "10.9.9.9", "scott", "payroll", "T", "F", "Q"));
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "scott", "other", "T", "F", "Q"));
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "nobody", "payroll", "T", "F", "Q"));
        // valid dates, weekdays and times
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "expired", "payroll", "T", "F", "Q"));
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "resting", "payroll", "T", "F", "Q"));
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "night", "payroll", "T", "F", "Q"));
    }
}
