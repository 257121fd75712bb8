/*
 * Name-value pair of strings; both start empty, not null.
 */
package com.alrilio.japi.cipher;

public class IpAccess {
	public String name = "";
	public String value = "";
}
