/*
 * Runs the command-line entry points with stdout captured by BehindLicence.stdout and checks
 * fragments of what they print: the version line, the product description, the usage text, the
 * local addresses, and the encryption, self-test and load-test modes of SolleDexViewLicense. This
 * class sets no MDB_CONFIG_PATH of its own.
 */
package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProgramsTest {

    @Test
    void versionPrintsItsLine() {
        String out = BehindLicence.stdout(() -> SolleDexVersion.main(new String[0]));
        // After trimming, the printed line must equal getVersion exactly.
        assertEquals(MagicDBAPI.getVersion(), out.trim());
        assertTrue(out.startsWith("SolleDexPlus API v"));
    }

    @Test
    void magicDbApiPrintsTheProductDescription() throws Exception {
        String out = BehindLicence.stdout(() -> {
            try {
                // main declares a checked exception that the lambda given to stdout cannot throw,
                // so it is rethrown as a RuntimeException.
                MagicDBAPI.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(out.contains("Product Version\t: v"), out);
        assertTrue(out.contains("Get Policy\t: From secure Separated File"), out);
    }

    @Test
    void viewLicenseWithoutArgumentsPrintsDescriptionAndUsage() {
        String out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[0]));
        assertTrue(out.contains("Product Name\t: SolleDexPlus API"), out);
        // The description ends with a line ending in " FILE".
        assertTrue(out.trim().endsWith(" FILE"), out);
        assertTrue(out.contains("Usage: java -jar "), out);
    }

    @Test
    void licenseCheckPrintsTheLocalAddresses() {
        String out = BehindLicence.stdout(() -> SolleDexLicenseCheck.main(new String[0]));
        assertTrue(out.contains("Loopback:  127.0.0.1"), out);
    }

    @Test
    void encryptionModesStopAtTheLicenceCheckAsAUserRunsThem() {
        // Run with no encrypt made behind the licence first, the mode prints the provider check
        // and never reaches "Encrypted : ".
        String out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"POLICY003", "some text"}));
        assertTrue(out.contains("Provider") || out.contains("JCAOS"), out);
        assertTrue(!out.contains("Encrypted : "), out);
        // Self-Tests prints the description and ends with "Finish." but runs no Known Answer Test.
        out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"Self-Tests", "POLICY003"}));
        assertTrue(out.contains("Product Version") && out.trim().endsWith("Finish."), out);
        assertTrue(!out.contains("Known Answer Test"), out);
    }

    @Test
    void encryptionModesRunBehindTheLicenceCheck() throws Exception {
        // An encrypt run behind the licence first lets the modes below print both results and
        // finish.
        BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY001", "x"));
        String out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"POLICY001", "some text"}));
        assertTrue(out.contains(" Encrypted : [") && out.contains(" Decrypted : some text"), out);
        // Arguments are mode, policy, "2" and "3"; the decrypt load test below also takes the text
        // to use.
        out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"Loadtest-Encryption-Encrypt", "POLICY001", "2", "3"}));
        assertTrue(out.contains("Finish. - "), out);
        out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"Loadtest-Encryption-Decrypt", "POLICY001", "2", "3", "other text"}));
        assertTrue(out.contains("Finish. - "), out);
    }
}
