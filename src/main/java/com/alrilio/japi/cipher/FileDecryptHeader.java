/*
 * Adds the target file to the inherited header so one object carries both when decrypting a file.
 */
package com.alrilio.japi.cipher;

import java.io.File;

public class FileDecryptHeader extends FileHeader {

	private File smgfile = null;

	public File getFile() {
		return smgfile;
	}

	public void setFile(File smgfile) {
		this.smgfile = smgfile;
	}

	/**
	 * Wraps the inherited header's own text after the file.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("MgFileHeaderForDecrypt [fileDecrypt=");
		buf.append(smgfile);
		buf.append(", header=");
		buf.append(super.toString());
		buf.append("]");
		return buf.toString();
	}
}
