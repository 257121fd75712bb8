/*
 * Gathers the host's hardware addresses as hex strings. It first walks Java's network interfaces
 * and reads each address reflectively. On any failure, it falls back to the native MDBSystem list
 * and suspends the Java path for three minutes through a static timestamp that all callers share.
 * The wrapper also forwards equality, hash and string form to the wrapped interface.
 */
package com.alrilio.japi.net;

import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;
import com.solledex.jni.MDBSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkInterfaceWrapper {

    private final NetworkInterface networkInterface;
    
    /**
     * Epoch milliseconds before which collectMacAddresses skips the Java interface walk. At 0, the
     * first call tries it immediately.
     */
    private static long backoffUntil = 0;

    private NetworkInterfaceWrapper(final NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public static Enumeration listInterfaces() throws SocketException {
        final Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        // A null return reaches hasMoreElements in collectMacAddresses, and the Throwable handler
        // there then triggers the back-off and the native fallback.
        if (interfaces == null) {
            return null;
        }
        return new NetworkInterfaceEnumeration(interfaces);
    }

    /**
     * Equality holds against either a raw NetworkInterface or another wrapper of an equal
     * interface, which matches hashCode delegating to the same object.
     */
    public boolean equals(final Object otherObject) {
        if (otherObject instanceof NetworkInterface) {
            return networkInterface.equals(otherObject);
        }
        if (otherObject instanceof NetworkInterfaceWrapper) {
            final NetworkInterfaceWrapper other = (NetworkInterfaceWrapper) otherObject;
            return equals(other.networkInterface);
        }
        return false;
    }

    public byte[] readHardwareAddress() throws SecurityException, NoSuchMethodException, IllegalArgumentException,
                                                                           IllegalAccessException, 
                                                                           InvocationTargetException {
        final Class networkInterfaceClass = networkInterface.getClass();
        // getHardwareAddress is looked up by name at runtime, and the null parameter-type array
        // selects the no-argument form. A lookup or invocation failure surfaces as one of the
        // declared reflection exceptions.
        final Method method = networkInterfaceClass.getMethod("getHardwareAddress", null);
        return (byte[]) method.invoke(networkInterface, null);
    }

    public static List collectMacAddresses() {
        ArrayList macAddresses = new ArrayList();
        
        // The Java walk runs only once the back-off deadline has passed. Otherwise only the native
        // addresses are returned.
        if (backoffUntil < System.currentTimeMillis()) {
        try {
            Enumeration networkInterfaces = NetworkInterfaceWrapper.listInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterfaceWrapper networkInterface = (NetworkInterfaceWrapper)networkInterfaces.nextElement();
                if (networkInterface == null) continue;
                
                byte[] macAddress = networkInterface.readHardwareAddress();
                // Interfaces with no address, an empty one, or one longer than 6 bytes are
                // skipped.
                if (macAddress == null || macAddress.length < 1 || macAddress.length > 6) continue;
                
                String macAddr = HexCodec.toHexString(macAddress);
                boolean contains = false;
                // A linear, case-insensitive scan drops repeats. For example, two interfaces
                // reporting the same 6 bytes yield one hex string.
                for (int i = 0, s = macAddresses.size(); i < s && !contains; i++)
                    contains = ((String)macAddresses.get(i)).equalsIgnoreCase(macAddr);
                
                if (!contains)
                macAddresses.add(macAddr);
            }
        } catch (Throwable t) {
            // Any Throwable, even after some addresses were collected, starts a 180,000 ms
            // back-off. The native addresses are then appended to the partial list without the
            // duplicate check.
            backoffUntil = System.currentTimeMillis() + 180 * 1000; // back off for 3 minutes
            System.err.println(new StringBuffer().append("[Notify] ").append(t.getClass().getName()).append(": ").append(StringUtil.null2void(t)).toString());
            addHardwareAddresses(macAddresses);
        }
        } else {
            addHardwareAddresses(macAddresses);
        }

        return macAddresses;
    }

    public static void addHardwareAddresses(ArrayList addresses) {
        
        // Native entries that fail MDBUtils.isExist are skipped, and the rest are lowercased
        // before being added.
        String[] hwAddresses = MDBSystem.getHardwareAddress();
        
        if (hwAddresses != null) {
            for (int i = 0, s = hwAddresses.length; i < s; i++) {
                if (MDBUtils.isExist(hwAddresses[i]))
                addresses.add(hwAddresses[i].toLowerCase());
            }
        }
    }
    
    public int hashCode() {
        return networkInterface.hashCode();
    }

    public String toString() {
        return networkInterface.toString();
    }

    /**
     * Package-private entry point used by NetworkInterfaceEnumeration; the second argument is
     * ignored.
     */
    NetworkInterfaceWrapper(NetworkInterface networkInterface, NetworkInterfaceWrapper ignored) {
        this(networkInterface);
    }
}
