/*
 * Gathers this machine's addresses: collectAddresses walks every network interface through
 * reflection on java.net.NetworkInterface, adding each non-loopback, non-link-local IPv4 address
 * to iplist and, while supported, the interface's hardware address formatted by getMacAddress to
 * maclist. If anything in that walk throws, it logs through StringUtil.writeTempFile and falls
 * back to resolving the local host name, filling only iplist.
 */
package com.alrilio.japi.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkAddresses {

	public static InetAddress getLocalAddress() throws UnknownHostException {
	    return InetAddress.getLocalHost();
	}
	
	/**
	 * <p>
	 * Collects the IPv4 addresses of this machine's network interfaces and,
	 * when supported, their MAC addresses.
	 * 
	 * @param iplist
	 *            IP List.
	 * @param maclist
	 *            MAC List.
	 */
	public static void collectAddresses(ArrayList<String> iplist, ArrayList<String> maclist) throws UnknownHostException {
		try {
			Class<?> networkInterfaceClass = Class.forName("java.net.NetworkInterface");
			Method networkInterfacesMethod = networkInterfaceClass.getMethod("getNetworkInterfaces");
			Enumeration<?> nwInterfaces = (Enumeration<?>) networkInterfacesMethod.invoke(networkInterfaceClass);

			Method getInetAddressesMethod = null;
			
			// Set on the first NoSuchMethodException so later addresses stop asking for a MAC; a
			// MAC is added once per qualifying address, so an interface with two IPv4 addresses
			// contributes it twice.
			boolean oldJDK = false;
			while (nwInterfaces.hasMoreElements()) {
				Object nwi = nwInterfaces.nextElement();
				Enumeration<?> ipAddresses = null;
				
				getInetAddressesMethod = nwi.getClass().getMethod("getInetAddresses");
				ipAddresses = (Enumeration<?>) getInetAddressesMethod.invoke(nwi);
			
				while (ipAddresses.hasMoreElements()) {
					InetAddress ipAddress = (InetAddress) ipAddresses.nextElement();

					String sipAddress = ipAddress.getHostAddress();
					
					
					// A dot in the text form is the IPv4 test, since IPv6 text uses colons.
					if (ipAddress.isLoopbackAddress() || ipAddress.isLinkLocalAddress() || sipAddress.indexOf('.') == -1) {
						// skip loopback, link-local and non-IPv4 addresses
					} else {
						
						// add IP address
						iplist.add(sipAddress);
						
						if (!oldJDK && MDBUtils.isExist(maclist)) {
							// collect MAC address
							try {    		
								String macAddress = getMacAddress(nwi);
								if (macAddress.length() > 0) {
									maclist.add(macAddress);
								}
							} catch (NoSuchMethodException e) {
								// getHardwareAddress is not available on this JDK
								oldJDK = true;
							} 
						}
					}
				}
			}
		} catch (Throwable e) {
			// MDB failed to collect IPs and MACs
			StringUtil.writeTempFile(e);
			// Entries added before the failure stay; contains() prevents duplicates, and the limit
			// of 15 keeps only texts no longer than a dotted IPv4 address. An UnknownHostException
			// here propagates to the caller.
			InetAddress[] ipAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < ipAddresses.length; i++) {
				if (ipAddresses[i].getHostAddress().length() <= 15 && !iplist.contains(ipAddresses[i].getHostAddress())) {
					iplist.add(ipAddresses[i].getHostAddress()); 
				}
			}
			return;
		}
	}
	
	/**
	 * Formats the hardware address as two lowercase hex digits per byte joined by '-'; a null
	 * address gives an empty string, which collectAddresses skips.
	 */
	public static String getMacAddress(Object nwi) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method getHardwareAddressMethod = null;
		String macAddress = "";    					
		getHardwareAddressMethod = nwi.getClass().getMethod("getHardwareAddress");
		byte[] mac = (byte[]) getHardwareAddressMethod.invoke(nwi);
		
		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				// Integer.toHexString sign-extends bytes above 0x7F, so 0xA4 becomes "ffffffa4"
				// and is cut to "a4"; a single digit such as "5" is padded to "05".
				String macBytes = Integer.toHexString(mac[i]);
				if (macBytes.length() < 2) macBytes = ("0" + macBytes);
				else if (macBytes.length() > 2) {
					if (macBytes.startsWith("ffffff")) {
						macBytes = macBytes.substring(6);
					}
				}

				if (i < (mac.length - 1)) macAddress += (macBytes + "-");
				else macAddress += macBytes;
			}
		}
		
		return macAddress;
	}
}
