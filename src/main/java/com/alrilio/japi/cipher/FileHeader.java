/*
 * Mutable holder for a file header's type, version, length, two file-size halves, file name and an
 * EnvelopedData payload. Callers fill and read it through plain getters and setters, with no
 * checks and no defaults beyond Java's zero and null.
 */
package com.alrilio.japi.cipher;

import com.dreamsecurity.jcaos.cms.EnvelopedData;
import com.alrilio.japi.marker.Marker;

public class FileHeader implements Marker {

	private int type;
	private int version;
	private int length;

	/**
	 * The file size is kept as two separate int halves; this class never combines or checks them,
	 * so callers must set and read both.
	 */
	private int fileLengthLow;
	private int fileLengthHigh;

	private String fileName;

	/**
	 * Stored by reference, so getContent returns the very object passed to setContent.
	 */
	private EnvelopedData content;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getFileLengthLow() {
		return fileLengthLow;
	}

	public void setFileLengthLow(int fileLengthLow) {
		this.fileLengthLow = fileLengthLow;
	}

	public int getFileLengthHigh() {
		return fileLengthHigh;
	}

	public void setFileLengthHigh(int fileLengthHigh) {
		this.fileLengthHigh = fileLengthHigh;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public EnvelopedData getContent() {
		return content;
	}

	public void setContent(EnvelopedData content) {
		this.content = content;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MgFileHeader [type=");
		sb.append(type);
		sb.append(", version=");
		sb.append(version);
		sb.append(", length=");
		sb.append(length);
		sb.append(", fileLengthLow=");
		sb.append(fileLengthLow);
		sb.append(", fileLengthHigh=");
		sb.append(fileLengthHigh);
		sb.append(", fileName=");
		sb.append(fileName);
		sb.append("]");

		return sb.toString();
	}

}
