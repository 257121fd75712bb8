package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProgramsTest {

    @Test
    void versionPrintsItsLine() {
        String out = BehindLicence.stdout(() -> SolleDexVersion.main(new String[0]));
        assertEquals(MagicDBAPI.getVersion(), out.trim());
        assertTrue(out.startsWith("SolleDexPlus API v"));
    }

    @Test
    void magicDbApiPrintsTheProductDescription() throws Exception {
        String out = BehindLicence.stdout(() -> {
            try {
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
        assertTrue(out.trim().endsWith(" FILE"), out);
        assertTrue(out.contains("Usage: java -jar "), out);
    }

    @Test
    void licenseCheckPrintsTheLocalAddresses() {
        String out = BehindLicence.stdout(() -> SolleDexLicenseCheck.main(new String[0]));
        assertTrue(out.contains("Loopback:  127.0.0.1"), out);
    }
}
