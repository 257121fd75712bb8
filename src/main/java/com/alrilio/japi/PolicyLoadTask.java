/*
 * Fetches one policy count times from the server chosen by index, printing each MDBException to
 * standard error.
 */
package com.alrilio.japi;

import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.mgr.RemotePolicyClient;
import com.alrilio.japi.mgr.policyManager;

/**
 * Support Class for Concurrent Test
 */
class PolicyLoadTask implements Runnable {

	private final int serverIndex;
	private final long count;
	private final String policyName;
	
	PolicyLoadTask(int serverIndex, long count, String policyName) {
		this.serverIndex = serverIndex;
		this.count = count;
		this.policyName = policyName;
	}

	public void run() {
		ServerInfo info = policyManager.getServerInfo(this.serverIndex);
		// A null ServerInfo for the index makes the loop run zero times.
		for (long i = 0; i < count && info != null; i++) {
			try {
				// The flag is true only on each run's first call, so count 3 passes true, false,
				// false. A runnable shared by several threads passes true once per thread.
				RemotePolicyClient.getPolicy(info, this.policyName, i == 0);
			} catch (MDBException e) {
				System.err.println(e);
			}
		}
		
	}
}
