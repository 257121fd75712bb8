package com.alrilio.japi.cipher;

public class KeyEntry {
	public String name = "";
	public String value = "";
}
