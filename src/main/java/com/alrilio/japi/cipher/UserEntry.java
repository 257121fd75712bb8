package com.alrilio.japi.cipher;

public class UserEntry {
	public String name = "";
	public String value = "";
}
