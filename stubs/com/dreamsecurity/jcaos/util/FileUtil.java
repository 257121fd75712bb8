/*
 * Stand-in for the JCA/OS toolkit's file helper (a commercial library that cannot be had).
 */
package com.dreamsecurity.jcaos.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
