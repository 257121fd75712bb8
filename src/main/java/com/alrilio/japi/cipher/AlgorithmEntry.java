package com.alrilio.japi.cipher;

public class AlgorithmEntry {
	public String name = "";
	public String value = "";
}
