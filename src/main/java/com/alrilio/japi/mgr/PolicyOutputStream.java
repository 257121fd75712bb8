/*
 * Adds writeString, which hands each field string to MDBDataOutputStream.write. createPolicyFile
 * uses it for every field.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.io.MDBDataOutputStream;

import java.io.IOException;

public class PolicyOutputStream extends MDBDataOutputStream {
	public void writeString(String string) throws IOException {
		write(string);
	}
}
