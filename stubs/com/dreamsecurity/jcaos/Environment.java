/*
 * Stand-in for the JCA/OS toolkit's environment settings, a commercial library that cannot be
 * had. It keeps the name of the JCE provider the toolkit is told to use.
 */
package com.dreamsecurity.jcaos;

public class Environment {
    private static String jceProvider = null;

    public static void setJCEProvider(String name) {
        jceProvider = name;
    }
}
