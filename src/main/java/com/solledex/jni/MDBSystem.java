/*
 * Loads the solledex_os native library on class initialization and exposes a native
 * hardware-address query.
 */
package com.solledex.jni;

public class MDBSystem {
    static {
        try {
            System.loadLibrary("solledex_os");
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static native String[] getHardwareAddress();
}

/* vim: set tabstop=4 autoindent: */
