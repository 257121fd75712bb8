/*
 * Decrypts one fixed ciphertext under one policy count times on whichever thread runs it, printing
 * each MDBException to standard error.
 */
package com.alrilio.japi;

import com.alrilio.japi.exception.MDBException;

/**
 * Support Class for Concurrent Test
 */
class DecryptTask implements Runnable {

	private final long count;
	private final String policyName;
	private final String encrypted;
	
	DecryptTask(long count, String policyName, String encrypted) {
		this.count = count;
		this.policyName = policyName;
		this.encrypted = encrypted;
	}

	public void run() {
		for (long i = 0; i < count; i++) {
			try {
				MagicDBAPI.decrypt(this.policyName, this.encrypted);
			} catch (MDBException e) {
				// A failed call is only printed, so the remaining iterations still run.
				System.err.println(e);
			}
		}
		
	}
}
