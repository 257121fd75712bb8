package com.alrilio.japi;

/**
 * SDK Version
 */
public class SolleDexVersion {
	/**
	 * SDK 버전을 출력한다.
	 * @param args
	 * @see MagicDBAPI#getVersion()
	 */
	public static void main(String[] args) {
		// Prints only MagicDBAPI.getVersion(), and any arguments are ignored.
		System.out.println(MagicDBAPI.getVersion());
	}
}
