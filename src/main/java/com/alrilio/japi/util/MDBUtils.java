package com.alrilio.japi.util;

import java.io.File;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.SecureRandom;

/**
 * Small checks and path helpers shared by the library. The isExist overload is chosen by the
 * argument's static type.
 */
public class MDBUtils {

    public static boolean isExist(Object value) {
        return value != null;
    }

    public static boolean isExist(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isExist(byte[] value) {
        return value != null && value.length > 0;
    }

    public static boolean isExist(Object[] value) {
        return value != null && value.length > 0;
    }

    public static boolean isExist(File file) {
        return file != null && file.exists();
    }

    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static boolean isOnWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * The library's code source: its jar file or its classes folder.
     */
    public static String getLocation() {
        return getCodeSource(MDBUtils.class).getPath();
    }

    /**
     * The named file in the folder of the class's jar, or in its classes folder.
     */
    public static File getFileLocation(Class cls, String fileName) {
        File source = getCodeSource(cls);
        File dir = source.isDirectory() ? source : getParentFile(source);
        return new File(dir, fileName);
    }

    public static String getParent(File file) {
        return getParentFile(file).getPath();
    }

    public static File getParentFile(File file) {
        return file.getAbsoluteFile().getParentFile();
    }

    public static String hexString(byte[] value) {
        return HexCodec.toHexString(value);
    }

    public static SecureRandom newSecureRandom() {
        return new SecureRandom();
    }

    private static File getCodeSource(Class cls) {
        try {
            CodeSource source = cls.getProtectionDomain().getCodeSource();
            return new File(URLDecoder.decode(source.getLocation().getPath(), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
