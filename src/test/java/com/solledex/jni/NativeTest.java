package com.solledex.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrilio.japi.net.NetworkInterfaceWrapper;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** The JNI bindings over the native stand-ins in target/native. */
class NativeTest {
    static final String KEY16 = "0123456789abcdef";
    static final String KEY32 = "0123456789abcdef0123456789abcdef";

    @Test
    void encryptDecryptThroughTheNativeLibrary() throws Exception {
        assertTrue(MagicDBJNI.loaded);
        for (String algo : new String[] {"ARIA", "AES"}) {
            for (String key : new String[] {KEY16, KEY32}) {
                String enc = MagicDBJNI.encrypt("주민번호 800101", key, null, null, algo, null, null, "euc-kr");
                assertNotEquals("주민번호 800101", enc);
                assertEquals("주민번호 800101", MagicDBJNI.decrypt(enc, key, null, null, algo, null, null, "euc-kr"));
                assertEquals("value", MagicDBJNI.PlugIn_decrypt(MagicDBJNI.PlugIn_encrypt("value", key, "", "", algo, "", "", ""), key, "", "", algo, "", "", ""));
            }
        }
        assertEquals("short form", MagicDBJNI.decrypt(MagicDBJNI.encrypt("short form", KEY16), KEY16));
        assertEquals(0, MagicDBJNI.clearPolicy(null, null, null, null));

        // a bad key or ciphertext is reported by getLastError
        assertEquals("", MagicDBJNI.encrypt("value", "short key"));
        assertTrue(MagicDBJNI.getLastError().contains("key"), MagicDBJNI.getLastError());
        assertEquals("", MagicDBJNI.decrypt("bm90IGNpcGhlcnRleHQ=", KEY16));
        assertTrue(MagicDBJNI.PlugIn_getLastError().startsWith("Decryption failed"), MagicDBJNI.getLastError());
        // an empty key is returned as the Java code says
        assertEquals("", MagicDBJNI.decrypt("anything", ""));
        assertNull(MagicDBJNI.decrypt("anything", null, null, null, null, null, null, null));
    }

    @Test
    void hardwareAddressesMatchJavaNet() {
        assertEquals(new HashSet<Object>(NetworkInterfaceWrapper.collectMacAddresses()),
                new HashSet<Object>(Arrays.asList(MDBSystem.getHardwareAddress())));
    }
}
