/*
 * Encrypts one fixed plaintext under one policy count times on whichever thread runs it, printing
 * each MDBException to standard error.
 */
package com.alrilio.japi;

import com.alrilio.japi.exception.MDBException;

/**
 * Support Class for Concurrent Test
 */
class EncryptTask implements Runnable {

	private final long count;
	private final String policyName;
	private final String plaintext;
	
	EncryptTask(long count, String policyName, String plaintext) {
		this.count = count;
		this.policyName = policyName;
		this.plaintext = plaintext;
	}

	public void run() {
		for (long i = 0; i < count; i++) {
			try {
				MagicDBAPI.encrypt(this.policyName, this.plaintext);
			} catch (MDBException e) {
				// A failed call is only printed, so the remaining iterations still run.
				System.err.println(e);
			}
		}
		
	}
}
