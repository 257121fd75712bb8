/*
 * Stand-in for the JCA/OS toolkit's top-level provider installer, a commercial library that
 * cannot be had. It installs the stand-in provider of com.dreamsecurity.jcaos.jce.provider.
 */
package com.dreamsecurity;

public class JCAOSProvider {
    public static void installProvider() {
        com.dreamsecurity.jcaos.jce.provider.JCAOSProvider.installProvider();
    }
}
