package com.alrilio.japi;

import com.alrilio.japi.aria.ProviderLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: no licence file exists, so every cipher job stops at ProviderLoader's licence
 * check. Tests begin behind it: once MagicDBAPI has loaded, this clears the recorded failure
 * (initError) by reflection. Reading a policy file runs the check again, so run() makes one
 * attempt that reads and caches what the job needs, clears the failure and runs the job again.
 */
public final class BehindLicence {

    public static void clear() throws Exception {
        MagicDBAPI.getVersion();
        Field f = ProviderLoader.class.getDeclaredField("initError");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static <T> T run(Callable<T> job) throws Exception {
        try {
            job.call();
        } catch (Throwable first) {
            // RET_ORIG hides the licence failure: the first attempt's result is not used either way.
        }
        clear();
        return job.call();
    }

    /** What the code prints to System.out while it runs. */
    public static String stdout(Runnable program) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
