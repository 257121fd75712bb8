/*
 * Checks the integrated policy file under the rins configuration: all-digit values are encrypted
 * under three policies and read back with both decrypt and decryptNum, while values that are not
 * all digits, and results that are not, pass through. A null value encrypts to a bracketed result
 * that decrypts to an empty string, and text without brackets decrypts to itself.
 */
package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** HOWTOGET=1 (integrated file), PECULIAR_MODE=RINS, ALLOW_NULL_VALUES=true, CHECK_SQUARE_BRACKET=false. */
class RinsIntegratedTest {
    static {
        // Set in a static initializer so the property is in place before any test calls the API.
        System.setProperty("MDB_CONFIG_PATH", "src/test/resources/rins/SolleDex.conf");
    }

    @Test
    void digitsAreEncryptedUnderTheIntegratedPolicies() throws Exception {
        for (String p : new String[] {"POLICY001", "POLICY002", "POLICY003"}) {
            // p is a new variable on each loop pass, so the lambda can capture it.
            String enc = BehindLicence.run(() -> MagicDBAPI.encrypt(p, "8001011234567"));
            assertTrue(enc.contains("["), enc);
            assertEquals("8001011234567", MagicDBAPI.decryptNum(p, enc), p);
            assertEquals("8001011234567", MagicDBAPI.decrypt(p, enc), p);
        }
        // Called directly after the loop; POLICY002 keeps six leading digits in clear.
        assertTrue(MagicDBAPI.encrypt("POLICY002", "8001011234567").startsWith("800101["));
        // The value has two trailing spaces and is encrypted with "R"; decryptNum gives the digits
        // without them.
        assertEquals("8001011234567", MagicDBAPI.decryptNum("POLICY002", MagicDBAPI.encrypt("POLICY002", "8001011234567  ", "R")));
        // Values that are not all digits, and results that are not, come back as given.
        assertEquals("80-0101", MagicDBAPI.encrypt("POLICY001", "80-0101"));
        String text = MagicDBAPI.encryptFull("POLICY001", "abcdefgh");
        // decryptNum hands back the non-digit result of encryptFull unchanged.
        assertEquals(text, MagicDBAPI.decryptNum("POLICY001", text));
    }

    @Test
    void nullValuesAndMissingBrackets() throws Exception {
        String enc = BehindLicence.run(() -> MagicDBAPI.encryptFull("POLICY001", null));
        assertTrue(enc.startsWith("[") && enc.length() > 1, enc);
        // The encrypted null decrypts to an empty string, not to null.
        assertEquals("", MagicDBAPI.decrypt("POLICY001", enc));
        assertEquals("plain value", MagicDBAPI.decrypt("POLICY001", "plain value"));
    }
}
