/*
 * Command-line tool whose first argument, compared case-insensitively, picks a self-test, a
 * policy-fetch load test, an encryption load test or a decryption load test. Each of these modes
 * returns early. Any other arguments are handled by count: one names a license file to show and
 * validate, two are a policy and a plaintext for a round trip. Any other count prints product
 * information and usage.
 */
package com.alrilio.japi;

import com.alrilio.japi.cipher.License;
import com.alrilio.japi.provider.SecurityProviders;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.StringUtil;

import java.io.File;

public class SolleDexViewLicense {

	public static void main(String[] args) {
		if (args.length > 0 && "Self-Tests".equalsIgnoreCase(args[0])) {
			// Each later positional argument is optional and falls back to the literal default
			// shown.
			String policyName = args.length > 1 ? args[1] : "POLICY001";
			String originalPlaintext = args.length > 2 ? args[2] : "SolleDexPlus v2.0";

			System.out.println(MagicDBAPI.displayProduct());

			try {
				License.loadDefault().validate();
				System.out.println("License Known Answer Test:       Passed");

				String encrypted = MagicDBAPI.encrypt(policyName, originalPlaintext);
				System.out.println("Encryption Known Answer Test:    Passed");

				String plaintext = MagicDBAPI.decrypt(policyName, encrypted);
				System.out.println("Decryption Known Answer Test:    " + (plaintext.equals(originalPlaintext) ? "Passed" : "Failed"));

				System.out.println("Decryption Negative Test:");
				// Passes the plaintext as if it were ciphertext. Whatever comes back is printed,
				// and a thrown error reaches the catch below, which prints it. "Finish." still
				// follows.
				plaintext = MagicDBAPI.decrypt(policyName, originalPlaintext);
				System.out.println("   Result : " + plaintext);
			} catch (Throwable t) {
				System.err.println("Error: " + StringUtil.null2void(t));
			}

			System.out.println("Finish.");
			return;
		}

		if (args.length > 0 && "Loadtest-MDBPolicy-Get-Policy".equalsIgnoreCase(args[0])) {
			String policyName = args.length > 1 ? args[1] : "POLICY001";
			// Integer.valueOf and Long.valueOf parse the text and are unboxed into the primitive
			// variables.
			int threadCount = Integer.valueOf(args.length > 2 ? args[2] : "1");
			long count = Long.valueOf(args.length > 3 ? args[3] : "1");
			int serverIndex = Integer.valueOf(args.length > 4 ? args[4] : "0");

			ThreadRunner t = new ThreadRunner();
			// All threads share one task instance, and each runs count calls, so 4 threads with
			// count 100 make 400 fetches.
			t.runConcurrently(threadCount, new PolicyLoadTask(serverIndex, count, policyName));

			System.out.println("Finish.");
			return;
		}

		if (args.length > 0 && "Loadtest-Encryption-Encrypt".equalsIgnoreCase(args[0])) {
			String policyName = args.length > 1 ? args[1] : "POLICY001";
			int threadCount = Integer.valueOf(args.length > 2 ? args[2] : "1");
			long count = Long.valueOf(args.length > 3 ? args[3] : "1");
			String originalPlaintext = args.length > 4 ? args[4] : "SolleDexPlus v2.0";

			System.out.println(MagicDBAPI.getVersion());

			// This call runs before the clock starts, so any work done on the first encryption is
			// not counted in the timing.
			MagicDBAPI.encrypt(policyName, originalPlaintext);
			long startTime = System.currentTimeMillis();

			ThreadRunner t = new ThreadRunner();
			t.runConcurrently(threadCount, new EncryptTask(count, policyName, originalPlaintext));

			// runConcurrently joins every thread before it returns. The elapsed time therefore
			// covers creating, starting and finishing all threads.
			long endTime = System.currentTimeMillis();

			System.out.println("Finish. - " + (endTime - startTime) + "ms");
			return;
		}

		if (args.length > 0 && "Loadtest-Encryption-Decrypt".equalsIgnoreCase(args[0])) {
			String policyName = args.length > 1 ? args[1] : "POLICY001";
			int threadCount = Integer.valueOf(args.length > 2 ? args[2] : "1");
			long count = Long.valueOf(args.length > 3 ? args[3] : "1");
			String originalPlaintext = args.length > 4 ? args[4] : "SolleDexPlus v2.0";

			System.out.println(MagicDBAPI.getVersion());

			// The ciphertext is made once, and every decrypt thread reuses it.
			String encrypted = MagicDBAPI.encrypt(policyName, originalPlaintext);

			long startTime = System.currentTimeMillis();

			ThreadRunner t = new ThreadRunner();
			t.runConcurrently(threadCount, new DecryptTask(count, policyName, encrypted));

			long endTime = System.currentTimeMillis();

			System.out.println("Finish. - " + (endTime - startTime) + "ms");
			return;
		}

		// Reached only when no mode keyword matched. A lone "Self-Tests" argument runs the
		// self-test and is never read as a license path.
		if (args.length == 1) {
			try {
				System.out.println(MagicDBAPI.getVersion());

				License license = License.load(new File(args[0]));
				System.out.println(license.formatInfo());

				license.validate();
				System.out.println("Success.");
			} catch (Throwable t) {
				System.err.println("Error: " + StringUtil.null2void(t));
			}
		} else if (args.length == 2) {
			System.out.println(SecurityProviders.listProviders());

			try {
				String policyName = args[0];
				String originalPlaintext = args[1];

				System.out.println(MagicDBAPI.getVersion());

				String encrypted = MagicDBAPI.encrypt(policyName, originalPlaintext);
				// Each line is prefixed with the current time in milliseconds.
				System.out.println(System.currentTimeMillis() + " " + "Encrypted : " + encrypted);
				System.out.println(System.currentTimeMillis() + " " + "Decrypted : " + MagicDBAPI.decrypt(policyName, encrypted));
			} catch (Throwable t) {
				System.err.println("Error: " + StringUtil.null2void(t));
			}
		} else {
			try {
				// If displayProduct throws, the version and the error are printed instead. The
				// usage line is printed in both cases.
				System.out.println(MagicDBAPI.displayProduct());
			} catch (Throwable t) {
				System.out.println(MagicDBAPI.getVersion());
				System.err.println("Error: " + StringUtil.null2void(t));
			}
			System.out.println("Usage: java -jar " + CommonUtil.getJarFileName()
					+ " FILE");
		}
	}

}
