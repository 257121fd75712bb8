package com.solledex.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The JNI bindings over the native stand-ins in target/native. */
class NativeTest {
    static final String KEY16 = "0123456789abcdef";

    @Test
    void encryptDecryptThroughTheNativeLibrary() throws Exception {
        assertTrue(MagicDBJNI.loaded);
        String enc = MagicDBJNI.encrypt("주민번호 800101", KEY16, null, null, "ARIA", null, null, "euc-kr");
        assertNotEquals("주민번호 800101", enc);
        assertEquals("주민번호 800101", MagicDBJNI.decrypt(enc, KEY16, null, null, "ARIA", null, null, "euc-kr"));

        // an empty key is returned as the Java code says
        assertEquals("", MagicDBJNI.decrypt("anything", ""));
        assertNull(MagicDBJNI.decrypt("anything", null, null, null, null, null, null, null));
    }
}
