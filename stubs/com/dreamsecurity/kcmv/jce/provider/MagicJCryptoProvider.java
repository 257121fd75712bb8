/*
 * Stand-in for the optional KCMVP provider of the toolkit, a commercial library that cannot be
 * had. Installing it does nothing: no "MJC" provider is registered here.
 */
package com.dreamsecurity.kcmv.jce.provider;

public class MagicJCryptoProvider {
    public static void installProvider() {
    }
}
